/*
 * Shows each venue ApiException as a toast in the form code-message, for example "403-Forbidden".
 */
package app.activity.list

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object VenueErrorObserver : Observer<ApiException> {

    override fun onChanged(error: ApiException) {
        ToastUtils.showToast("${error.code}-${error.message}")
    }
}
