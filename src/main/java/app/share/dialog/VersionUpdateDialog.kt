/*
 * Shows one app-update dialog built from a VersionInfo and keeps it in a shared dialog field, so
 * that dismissDialog and DismissClickListener can close it from elsewhere. show inflates the
 * layout, wires the download and cancel actions, creates and shows the AlertDialog, and then sizes
 * its window. A detach listener clears the shared field when that same dialog's view leaves the
 * window.
 */
package app.share.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.util.DensityUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VersionInfo
import androidx.appcompat.app.AlertDialog

/**
 * App 升级弹层
 */
object VersionUpdateDialog {
    @JvmStatic
    fun show(context: Activity, versionInfo: VersionInfo) {
        val builder = AlertDialog.Builder(context)
        val view = View.inflate(context, R.layout.dialog_version_update, null)
        val mTitle = view.findViewById<TextView>(R.id.tv_title)
        val mVersionName = view.findViewById<TextView>(R.id.tv_version_name)
        val mVersionLog = view.findViewById<TextView>(R.id.tv_version_log)
        val mMakeSure = view.findViewById<Button>(R.id.btn_make_sure)
        val mMakeCancel = view.findViewById<TextView>(R.id.btn_cancel)
        mTitle.text = if (versionInfo.title != null) versionInfo.title else versionInfo.msg
        mVersionName.text = "v" + versionInfo.lastestVersion
        mVersionLog.text = versionInfo.content
        mVersionLog.movementMethod = ScrollingMovementMethod.getInstance()
        // The confirm button opens downloadUrl with ACTION_VIEW in a new task and leaves the
        // dialog open.
        mMakeSure.setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(versionInfo.downloadUrl)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        // forceUpdate must be non-null here. Any positive value removes the cancel button, and
        // because the builder is non-cancelable, neither back press nor the dialog's own controls
        // can then close it.
        if (versionInfo.forceUpdate!! > 0) {
            mMakeCancel.visibility = View.GONE
        } else {
            mMakeCancel.visibility = View.VISIBLE
            mMakeCancel.setOnClickListener(DismissClickListener)
        }
        builder.setCancelable(false)
        builder.setView(view)
        dialog = builder.create()
        val created = dialog
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // Clears the field only if it still points to this dialog, so a dialog shown later
                // is not lost when an earlier one detaches.
                if (dialog === created) dialog = null
            }
        })
        dialog!!.show()
        val window = dialog!!.window
        val lp = window!!.attributes
        // 设置弹窗宽度和高度
        lp.width = DensityUtils.dpToPx(context, 275f)
        lp.height = DensityUtils.dpToPx(context, 280f)
        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    var dialog: AlertDialog? = null

    /**
     * 关闭 App 升级弹层
     */
    fun dismissDialog() {
        dialog?.let {
            // Does nothing when no dialog is stored or the stored one is already hidden.
            if (it.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    object DismissClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            dismissDialog()
        }
    }
}
