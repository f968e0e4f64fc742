/*
 * Wraps the brand endpoints of the shared apiService, one method per call. Every list method
 * builds the same JSON envelope: an optional pageInfo made from PageInfo, plus a params object
 * with the filter keys. It encodes that with JsonMedia.jsonMediaType and passes the call and
 * callback to executeData. The profile lookup instead passes the id as a plain argument through
 * execute. No state is kept between calls.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.Partner
import com.fenlatro.simul.model.Sign
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class BrandRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun loadBrandMedia(
        info: PageInfo?,
        brandId: String,
        callback: ResultCallback<PagedBucket<Media>>
    ) {
        val paramsJson = JSONObject()

        // pageInfo is added only when info is non-null; the cast assumes fastjson converts
        // PageInfo into a JSON object and throws ClassCastException otherwise.
        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        paramsJson["params"] = JSONObject().also {
            it["brandId"] = brandId
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBrandMedia(body),
            callback
        )
    }

    fun loadBrandProfile(id: String,
        callback: ResultCallback<BrandProfile>) {
        // No request body here: the id goes straight to getBrandProfile, and the result is
        // delivered through execute rather than executeData.
        execute(
            apiService.getBrandProfile(id),
            callback
        )
    }

    fun loadBrandActivities(
        info: PageInfo?,
        id: String,
        activityStatus: String,
        callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // Both the id and the activityStatus filter travel inside params, giving
        // {"params":{"id":...,"activityStatus":...}} plus an optional pageInfo.
        paramsJson["params"] = JSONObject().also {
            it["id"] = id
            it["activityStatus"] = activityStatus
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBrandRecentActivities(body),
            callback
        )
    }

    fun loadBrandPartners(
        info: PageInfo?,
        brandId: String,
        callback: ResultCallback<PagedBucket<Partner>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // The brandId argument is sent under the key id, not brandId as in loadBrandMedia.
        paramsJson["params"] = JSONObject().also {
            it["id"] = brandId
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBrandPartners(body),
            callback
        )
    }

    fun loadBrandSigns(
        info: PageInfo?,
        brandId: String,
        callback: ResultCallback<PagedBucket<Sign>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // Uses the same id key as loadBrandPartners; only the endpoint and the result type differ.
        paramsJson["params"] = JSONObject().also {
            it["id"] = brandId
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBrandSigns(body),
            callback
        )
    }

    fun loadUserBrands(
        info: PageInfo?,
        userId: String,
        callback: ResultCallback<PagedBucket<BrandProfile>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // The user's brands come from listBrandFans, filtered by userId under params.
        paramsJson["params"] = JSONObject().also {
            it["userId"] = userId
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listBrandFans(body),
            callback
        )
    }

    fun searchBrands(
        info: PageInfo?,
        keyword: String,
        callback: ResultCallback<PagedBucket<BrandProfile>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // The keyword is written as given, so an empty string is still sent inside params.
        paramsJson["params"] = JSONObject().also {
            it["keyword"] = keyword
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.searchBrands(body),
            callback
        )
    }
}
