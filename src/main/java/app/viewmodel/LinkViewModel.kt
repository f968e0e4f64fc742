/*
 * Fetches a Link for a given url through LinkApi and publishes it to link, or posts the
 * ApiException to error when the call fails. Both LiveData fields are overwritten on every call.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.LinkApi
import com.fenlatro.simul.model.Link

class LinkViewModel : EventViewModel() {

    private val repository = LinkApi(this)
    val link = MutableLiveData<Link>()
    val error = MutableLiveData<ApiException>()

    fun loadLink(url: String) {
        repository.fetchLink(
            url,
            object : ErrorCallback<Link> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: Link) {
                    link.value = data
                }
            }
        )
    }
}
