/*
 * Shows the message of each ApiException it receives as a toast.
 */
package app.share.dialog

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object MomentErrorObserver : Observer<ApiException> {
    override fun onChanged(e: ApiException?) {
        ToastUtils.showToast(e!!.message.toString())
    }
}
