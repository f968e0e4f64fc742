/*
 * Requests a QR code through the repository and posts either the result to qrCode or the failure
 * to error.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.QrCodeApi
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.QrCode

class QrCodeViewModel : EventViewModel() {

    val error = MutableLiveData<ApiException>()

    val qrCode = MutableLiveData<QrCode>()

    private val qrRepository = QrCodeApi(this)

    /**
     * The url defaults to null and is passed to getQrCode unchanged.
     */
    fun generateQrCode(id: String, type: String, url: String? = null) {
        qrRepository.getQrCode(id, type, url, object : ErrorCallback<QrCode> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: QrCode) {
                qrCode.postValue(data)
            }
        })
    }

}
