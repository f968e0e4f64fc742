/*
 * Shows each artist ApiException as a toast in the form code-message, for example "404-Not Found".
 */
package app.activity.list

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object ArtistErrorObserver : Observer<ApiException> {

    override fun onChanged(error: ApiException) {
        ToastUtils.showToast("${error.code}-${error.message}")
    }
}
