package app.util

/** See ToastUtils.showToast. */
fun showToast(msg: String) = ToastUtils.showToast(msg)
