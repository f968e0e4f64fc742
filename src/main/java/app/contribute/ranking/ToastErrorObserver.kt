package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t

/**
 * Shows the exception message as a toast. A null exception throws.
 */
object ToastErrorObserver : t<ApiException?> {
    override fun a(t: ApiException?) {
        ToastUtils.showToast(t!!.message.toString())
    }
}
