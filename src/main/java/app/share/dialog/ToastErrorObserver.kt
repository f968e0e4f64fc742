/*
 * Shows each ApiException's message as a toast; a null message appears as "null".
 */
package app.share.dialog

import androidx.lifecycle.Observer
import app.util.ToastUtils
import app.common.arch.mvvm.ApiException

object ToastErrorObserver : Observer<ApiException> {

    override fun onChanged(t: ApiException) {
        ToastUtils.showToast(t.message.toString())
    }
}
