/*
 * Provides the hashtag lookups: an unpaged category list and a paged keyword search. The search
 * builds a JSON body with an optional pageInfo and the keyword under params, then passes it with
 * the callback to executeData.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.HashTagCategoryItem
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class HashTagRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * Categories are fetched unpaged with no arguments, through execute instead of
     * executeData.
     */
    fun loadHashTagCategories(
        callback: ResultCallback<PagedBucket<HashTagCategoryItem>>
    ) {
        execute(
            apiService.listHashTagCategories(),
            callback
        )
    }

    /**
     * Unlike searchBrands, keyword comes before info in the parameter list, so positional callers
     * must pass them in this order.
     */
    fun searchHashTags(
        keyword: String,
        info: PageInfo?,
        callback: ResultCallback<PagedBucket<HashTagItem>>
    ) {
        val paramsJson = JSONObject()

        // A null info drops pageInfo from the body rather than sending it as null.
        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        paramsJson["params"] = JSONObject().also {
            it["keyword"] = keyword
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.searchHashTags(body),
            callback
        )
    }
}
