/*
 * Builds JSON request bodies for invite operations and passes each resulting API call, with the
 * caller's ResultCallback, to the execute or executeData inherited from ApiRequester. Each method
 * creates a new fastjson JSONObject, fills in the fields its endpoint expects, serializes it to a
 * string and wraps it as an OkHttp RequestBody with the media type from JsonMedia. The class keeps
 * no state between calls, so its methods can be called in any order.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.InviteBucket
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.model.InviteResult
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 邀请相关的网络请求
 */
class InviteViewModel(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * 基于活动发送邀请
     */
    fun sendInvite(
        activityId: String,
        inviteWord: String?,
        invitedUserId: String,
        invitedUserType: Int,
        callback: ResultCallback<InviteResult>
    ) {
        val params = JSONObject()
        params.put("activityId", activityId)
        params.put("inviteWord", inviteWord)
        params.put("invitedUserId", invitedUserId)
        params.put("invitedUserType", invitedUserType)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        // sendInvite, queryInviteByActivity and updateInviteStatus go through executeData, while
        // getActivityPage, getInviteDetail and getInviteBucket use execute.
        executeData(getApiService().createInvite(body), callback)
    }

    /**
     * 分页获取用户的活动列表
     */
    fun getActivityPage(
        info: PageInfo?,
        userId: String,
        callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val params = JSONObject()
        // With a null info the pageInfo key is left out entirely, so the server gets only the
        // params object.
        if (info != null) {
            // JSON.toJSON turns the PageInfo bean into a JSON tree, and the cast assumes an object
            // comes back; any other result throws ClassCastException.
            params.put("pageInfo", JSON.toJSON(info) as JSONObject)
        }
        // userId is nested one level down, giving a body such as
        // {"pageInfo":{...},"params":{"userId":"u1"}}.
        val map = JSONObject()
        map.put("userId", userId)
        params.put("params", map)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().listInviteActivities(body), callback)
    }

    /**
     * 根据邀请id获取详情
     */
    fun getInviteDetail(inviteId: String, callback: ResultCallback<InviteDetail>) {
        val params = JSONObject()
        params.put("inviteId", inviteId)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().getInviteDetail(body), callback)
    }

    /**
     * 按活动和受邀人查询邀请
     */
    fun queryInviteByActivity(
        activityId: String,
        invitedUserId: String,
        invitedUserType: Int,
        callback: ResultCallback<InviteDetail>
    ) {
        val params = JSONObject()
        params.put("activityId", activityId)
        params.put("invitedUserId", invitedUserId)
        params.put("invitedUserType", invitedUserType)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        // Same fields as sendInvite without inviteWord, sent to previewInvite instead of
        // createInvite.
        executeData(getApiService().previewInvite(body), callback)
    }

    /**
     * 获取邀请汇总
     */
    fun getInviteBucket(callback: ResultCallback<InviteBucket>) {
        val params = JSONObject()
        // No fields are put, so the request carries the empty JSON object {}.
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        execute(getApiService().listUnreadInvites(body), callback)
    }

    /**
     * 更新邀请状态
     */
    fun updateInviteStatus(inviteId: String, inviteStatus: String, callback: ResultCallback<Msg>) {
        val params = JSONObject()
        params.put("inviteId", inviteId)
        params.put("inviteStatus", inviteStatus)
        val body = params.toString().toRequestBody(JsonMedia.getJsonMediaType())
        executeData(getApiService().updateInvite(body), callback)
    }

}
