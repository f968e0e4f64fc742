/*
 * Observer that toasts every received ApiException message, printing "null" for a missing message.
 */
package app.invite.dialog

import app.common.arch.mvvm.ApiException
import app.util.showToast
import androidx.lifecycle.Observer

object ErrorToastObserverThree : Observer<ApiException> {
    override fun onChanged(t: ApiException) {
        showToast(t.message.toString())
    }
}
