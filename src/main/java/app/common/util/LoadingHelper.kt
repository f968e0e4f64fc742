/*
 * Keeps at most one loading dialog for the whole app in static fields, built in code as a dark
 * rounded box holding a spinner and an optional line of text. show reuses the open dialog only
 * when the same context asks again; otherwise it hides whatever is held and builds a new one. hide
 * resets every field before dismissing. dismiss does the same as hide, and showMessage does the
 * same as showToast.
 */
package app.common.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

/**
 * 加载框与提示：同一时间只有一个加载框，show 时已在显示则只更新文字。
 */
object LoadingHelper {

    /**
     * The dialog being shown, or null. hide clears it.
     */
    private var dialog: Dialog? = null
    /**
     * The text line of the current dialog. setMessage writes to it and does nothing once hide has
     * cleared it.
     */
    private var messageView: TextView? = null
    /**
     * The context the dialog was built with. A later show call reuses the dialog only for this
     * same context, so another activity always gets its own dialog.
     */
    private var owner: Context? = null

    /**
     * 显示加载框，msg 为空时只显示转圈
     */
    @JvmStatic
    fun show(context: Context, msg: String) {
        // A dialog needs a live activity window.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return
        val current = dialog
        // The text is updated in place only if the held dialog is still showing and belongs to
        // this context. A dialog dismissed some other way is rebuilt.
        if (current != null && current.isShowing && owner == context) {
            setMessage(msg)
            return
        }
        // Drops any dialog of another context, or one no longer showing, before the new one is
        // built.
        hide()
        val density = context.resources.displayMetrics.density
        // This is 20dp in pixels, for example 60 px at density 3.0. Half of it, 30 px in that
        // case, becomes the gap above the text.
        val padding = (20 * density).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            minimumWidth = (100 * density).toInt()
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#CC000000"))
                cornerRadius = 8 * density
            }
        }
        layout.addView(ProgressBar(context))
        val text = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(0, padding / 2, 0, 0)
        }
        layout.addView(text)
        messageView = text
        // owner and messageView are set before setMessage, so the text is applied to this dialog's
        // view.
        owner = context
        setMessage(msg)

        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layout)
            // Neither the back key nor a tap outside closes it; only hide or dismiss does.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // A transparent window background lets the rounded box show its corners instead of the
            // dialog's default frame.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }
    }

    @JvmStatic
    fun setMessage(msg: String) {
        messageView?.text = msg
        // An empty msg hides the TextView, leaving only the spinner.
        messageView?.visibility = if (TextUtils.isEmpty(msg)) View.GONE else View.VISIBLE
    }

    /**
     * 隐藏加载框
     */
    @JvmStatic
    fun hide() {
        val current = dialog
        // The fields are cleared before dismissing, so the next show builds afresh even if dismiss
        // throws.
        dialog = null
        messageView = null
        owner = null
        // Does nothing if no dialog is held or it is no longer showing.
        if (current != null && current.isShowing) {
            try {
                current.dismiss()
            } catch (e: IllegalArgumentException) {
                // The window was already gone with its activity.
            }
        }
    }

    @JvmStatic
    fun dismiss() {
        // Same as hide.
        hide()
    }

    /**
     * 显示消息提示
     */
    @JvmStatic
    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showMessage(context: Context, msg: String) {
        // Same as showToast.
        showToast(context, msg)
    }
}
