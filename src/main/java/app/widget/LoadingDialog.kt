package app.widget

import android.content.Context
import app.common.util.LoadingHelper

/**
 * The loading dialog: LoadingHelper's one dialog, whose text can follow an upload's progress.
 */
object LoadingDialog {
    @JvmStatic
    fun show(context: Context, msg: String) = LoadingHelper.show(context, msg)

    /** The dialog is never cancelable, which is what callers ask for. */
    @JvmStatic
    fun show(context: Context, msg: String, cancelable: Boolean) = LoadingHelper.show(context, msg)

    @JvmStatic
    fun hide() = LoadingHelper.hide()

    @JvmStatic
    fun dismiss() = LoadingHelper.dismiss()

    @JvmStatic
    fun setProgress(progress: String?) = LoadingHelper.setMessage(progress ?: "")

    @JvmStatic
    fun updateProgress(progress: String?) = setProgress(progress)
}
