/*
 * Issues the two coupon requests, both routed through execute with their callbacks. The detail
 * request sends a flat JSON object with resourceId and resourceType at the top level. The user
 * list uses the paged envelope: an optional pageInfo plus a params object.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.CouponEntity
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class CouponRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    fun loadCouponDetail(
        resourceId: String,
        resourceType: String,
        callback: ResultCallback<CouponEntity>
    ) {
        val paramsJson = JSONObject()

        // There is no params wrapper and no pageInfo here: both keys sit directly in the body, as
        // {"resourceId":...,"resourceType":...}.
        paramsJson["resourceId"] = resourceId
        paramsJson["resourceType"] = resourceType

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        // Goes through execute, like loadCoupons, where most repositories here use
        // executeData.
        execute(
            apiService.listCouponResources(body),
            callback
        )
    }

    fun loadCoupons(
        info: PageInfo?,
        userId: String,
        status: String,
        callback: ResultCallback<PagedBucket<CouponItem>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // status and userId together filter the list; both are always written, even when empty.
        paramsJson["params"] = JSONObject().also {
            it["status"] = status
            it["userId"] = userId
        }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        execute(
            apiService.listUserCoupons(body),
            callback
        )
    }
}
