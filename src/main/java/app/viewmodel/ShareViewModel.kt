/*
 * Reports a share action through the repository, posting the reply message to shareMsg and any
 * failure to error.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ShareApi
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.Msg

class ShareViewModel : EventViewModel() {

    val error = MutableLiveData<ApiException>()

    val shareMsg = MutableLiveData<Msg>()

    private val shareRepository = ShareApi(this)

    /**
     * The three nullable arguments are passed to reportShare unchanged, null included, and the
     * call is made without checking any of them.
     */
    fun recordShare(
        contentId: String,
        contentType: String,
        operateType: String?,
        shareContentType: String?,
        shareTarget: String?
    ) {
        // Arguments go to the repository in the same order they arrive, followed by the callback.
        shareRepository.reportShare(
            contentId,
            contentType,
            operateType,
            shareContentType,
            shareTarget,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: Msg) {
                    shareMsg.postValue(data)
                }
            })
    }
}
