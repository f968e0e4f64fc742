/*
 * Builds JSON request bodies for the activity check-in and ticket endpoints and passes each one,
 * with the caller's callback, to the inherited execute or executeData helper. Every method follows
 * the same path: it fills a fastjson JSONObject, serializes it with toString, wraps it as a
 * request body typed with JsonMedia.jsonMediaType, and hands the apiService call to a helper. The
 * paged queries put an optional pageInfo object beside a "params" object that holds their filters.
 * Results come back only through the callback; no method returns a value or keeps state between
 * calls.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.BoxOfficeInfo
import com.fenlatro.simul.model.CheckInActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.TicketCheckInfo
import com.fenlatro.simul.model.TicketData
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.model.UserBoxOfficeItem
import okhttp3.RequestBody.Companion.toRequestBody

class ActivityApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * 签到
     */
    fun checkInTicket(activityId: String, ticketNo: String, callback: ResultCallback<TicketCheckInfo>) {
        val params = JSONObject()
        params["ticketNo"] = ticketNo
        params["activityId"] = activityId
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        // This uses execute rather than executeData, as do cancelActivityCheckIn, getTicketData
        // and sendTicketEmail; the paged queries and the info queries use executeData.
        execute(apiService.checkInTicket(requestBody), callback)
    }

    /**
     *  取消活动签到
     */
    fun cancelActivityCheckIn(activityId: String, callback: ResultCallback<Msg>) {
        val params = JSONObject()
        params["activityId"] = activityId
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.checkoutTicket(requestBody), callback)
    }

    /**
     * 查询签到活动
     */
    fun listCheckInActivities(
        info: PageInfo?,
        callback: ResultCallback<PagedBucket<CheckInActivity>>
    ) {
        // The body holds only pageInfo, and is the empty object "{}" when info is null.
        val params = JSONObject()
        if (info != null) {
            // The cast throws ClassCastException if fastjson converts info to anything other than
            // a JSON object.
            params["pageInfo"] = JSON.toJSON(info) as JSONObject
        }
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listCheckInActivities(requestBody), callback)
    }

    /**
     * 查询活动的用户票务列表
     */
    fun listActivityUserBoxOffice(
        info: PageInfo?,
        activityId: String,
        status: String,
        callback: ResultCallback<PagedBucket<UserBoxOfficeItem>>
    ) {
        val params: JSONObject = JSONObject()
        if (info != null) {
            val pageParams = JSON.toJSON(info) as JSONObject
            params["pageInfo"] = pageParams
        }

        val valParams = JSONObject()
        valParams["activityId"] = activityId
        valParams["status"] = status
        // The filters are nested under "params", so a call with a null info, activityId "a1" and
        // status "1" sends only a params object holding those two fields.
        params["params"] = valParams

        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listTicketCheckinUsers(requestBody), callback)
    }

    /**
     * 查询活动票务信息
     */
    fun getBoxOfficeInfo(
        activityId: String,
        callback: ResultCallback<BoxOfficeInfo>
    ) {
        val params: JSONObject = JSONObject()
        params["activityId"] = activityId

        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        // Only activityId is sent, and the reply reaches the callback as BoxOfficeInfo through
        // executeData.
        executeData(apiService.getTicketCheckoutDetail(requestBody), callback)
    }

    /**
     * 查询 用户参与的活动
     */
    fun listUserBoxOffice(
        info: PageInfo?,
        userId: String,
        status: String,
        callback: ResultCallback<PagedBucket<BoxOfficeInfo>>
    ) {
        val params: JSONObject = JSONObject()
        if (info != null) {
            val pageParams = JSON.toJSON(info) as JSONObject
            params["pageInfo"] = pageParams
        }

        val valParams = JSONObject()
        valParams["userId"] = userId
        valParams["status"] = status
        // The body has the same shape as in listActivityUserBoxOffice, but it filters by userId
        // instead of activityId and calls listTicketCheckouts.
        params["params"] = valParams

        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listTicketCheckouts(requestBody), callback)
    }

    /**
     * 查询用户的活动签到统计信息
     */
    fun getStatistics(
        callback: ResultCallback<St>
    ) {
        val params: JSONObject = JSONObject()

        // No fields are set, so the body is always the empty object "{}".
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.getTicketSt(requestBody), callback)
    }

    /**
     * 获取票务信息
     */
    fun getTicketInfo(raw: Boolean, activityId: String, callback: ResultCallback<TicketInfo>) {
        val params = JSONObject()
        params["activityId"] = activityId
        val requestBody = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        // The raw flag only picks the helper: true sends the same request through executeData and
        // false through execute. Both branches pass the current time in milliseconds as the first
        // argument of listTickets, so consecutive calls normally send different values.
        if (raw) {
            executeData(apiService.listTickets(System.currentTimeMillis(), requestBody), callback)
        } else {
            execute(apiService.listTickets(System.currentTimeMillis(), requestBody), callback)
        }
    }

    /**
     * 获取票据信息
     */
    fun getTicketData(activityId: String, callback: ResultCallback<TicketData>) {
        val param = JSONObject()
        param["activityId"] = activityId
        val requestBody = param.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.getTicketSaleDetail(requestBody), callback)
    }

    /**
     * 将活动票据信息发送到指定邮箱
     */
    fun sendTicketEmail(activityId: String, email: String, callback: ResultCallback<Msg>) {
        val param = JSONObject()
        param["activityId"] = activityId
        // The email is sent exactly as given, with no format check in this method.
        param["email"] = email
        val requestBody = param.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.deliverTicketData(requestBody), callback)
    }
}
