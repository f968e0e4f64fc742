/*
 * Wraps a shared URL in a JSON body under the key "url", sends it to apiService.createLink and
 * returns the result to the callback as a Link through the inherited execute helper.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Link
import okhttp3.RequestBody.Companion.toRequestBody

class LinkApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    /**
     * 提取分享的链接信息
     */
    fun fetchLink(url: String, callback: ResultCallback<Link>) {
        val params = JSONObject()
        params["url"] = url
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.createLink(requestBody), callback)
    }

}
