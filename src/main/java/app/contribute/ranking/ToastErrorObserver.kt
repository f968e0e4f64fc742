/*
 * Toasts the ApiException's message text; a null exception throws.
 */
package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

object ToastErrorObserver : Observer<ApiException?> {
    override fun onChanged(t: ApiException?) {
        ToastUtils.showToast(t!!.message.toString())
    }
}
