/*
 * Reports a share action by posting contentId and contentType, plus whichever optional share
 * fields are non-empty, and sends the reply to the callback through executeData.
 */
package app.repository

import android.text.TextUtils
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Msg
import okhttp3.RequestBody.Companion.toRequestBody

class ShareApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * @param  contentId          内容ID
     * @param  contentType        内容类型
     * @param  operateType        操作类型
     * @param  shareContentType   分享内容类型
     * @param  shareTarget        分享目标
     */
    fun reportShare(
        contentId: String,
        contentType: String,
        operateType: String?,
        shareContentType: String?,
        shareTarget: String?,
        callback: ResultCallback<Msg>
    ) {
        val params = JSONObject()
        params["contentId"] = contentId
        params["contentType"] = contentType
        // TextUtils.isEmpty is true for both null and "", so a missing optional field is left out
        // of the body instead of being sent as null or an empty string. For example, operateType
        // "" with shareTarget "x" sends only contentId, contentType and shareTarget.
        if (!TextUtils.isEmpty(operateType)) {
            params["operateType"] = operateType
        }
        if (!TextUtils.isEmpty(shareContentType)) {
            params["shareContentType"] = shareContentType
        }
        if (!TextUtils.isEmpty(shareTarget)) {
            params["shareTarget"] = shareTarget
        }
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.reportShare(requestBody), callback)
    }

}
