/*
 * Builds a paged JSON request for banners at one position and hands the service call and callback
 * to the inherited executeData. The request body nests the page info and a params object holding
 * curPosition.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class BannerRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) { 
    fun loadBanners(
        info: PageInfo?,
        curPosition: String,
        callback: ResultCallback<PagedBucket<BannerItem>>
    ) {
        val paramsJson = JSONObject()

        // With a null info the pageInfo key is left out entirely, so the body is just
        // {"params":{"curPosition":...}}.
        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        paramsJson["params"] = JSONObject().also {
            it["curPosition"] = curPosition
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBanners(body),
            callback
        )
    }
}
