/*
 * Requests a QR code for an id and type, with an optional url, and hands the apiService call to
 * executeData with a ResultCallback for QrCode.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.repository.JsonMedia.jsonMediaType
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.QrCode
import okhttp3.RequestBody.Companion.toRequestBody

class QrCodeApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    /**
     *获取二维码
     */
    fun getQrCode(
        id: String,
        type: String,
        url: String?,
        resultCallback: ResultCallback<QrCode>
    ) {
        val json = JSONObject()
        json["id"] = id
        json["type"] = type
        // isNullOrEmpty treats null and "" alike: both leave the url key out, so only id and type
        // are sent.
        if (!url.isNullOrEmpty()){
            json["url"] = url
        }
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.generateQrCode(body), resultCallback)
    }
}
