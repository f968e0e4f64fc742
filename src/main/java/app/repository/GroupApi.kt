/*
 * Builds JSON request bodies for group and chat operations and hands each resulting apiService
 * call, together with the caller's ResultCallback, to the inherited executeData or execute. Each
 * write method follows one path: fill a fastjson JSONObject, serialize it to a string, wrap it as
 * a request body with the shared JSON media type, then pass the call on. The paged list methods
 * place an optional pageInfo object beside a params object. The lookups by id and the token fetch
 * pass their arguments straight to apiService with no body. The class keeps no state of its own
 * between calls, so its methods can be called in any order.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.repository.JsonMedia.jsonMediaType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Member
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.PrivateInfo
import com.fenlatro.simul.model.RYToken
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each instance passes baseViewModelEvent up to ApiRequester, which supplies the apiService and
 * the execute helpers that every method here relies on.
 */
class GroupApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun addGroupMembers(
        groupId: String, userIds: Array<String>,
        resultCallback: ResultCallback<Msg>
    ) {
        val json = JSONObject()
        json["groupId"] = groupId
        // The array is turned into a List before it is stored and serializes as a JSON array, so
        // arrayOf("u1", "u2") is sent as "userIds":["u1","u2"].
        json["userIds"] = userIds.toList()
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.removeGroupMembers(body), resultCallback)
    }

    fun operateInvite(action: Int, id: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        // action goes out as a JSON number and id as a string, and no check here limits which
        // action codes are accepted.
        json["action"] = action
        json["id"] = id
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        // Unlike the other group calls here, the response goes through execute rather than
        // executeData.
        execute(apiService.dealGroupInvitation(body), resultCallback)
    }

    fun setMute(mute: Int, targetId: String, type: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        // mute and type are copied unchanged into the body as a number and a string, and no check
        // here limits their values.
        json["mute"] = mute
        json["targetId"] = targetId
        json["type"] = type
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.setChatMute(body), resultCallback)
    }

    fun setGroupNickname(groupId: String, nickname: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["groupId"] = groupId
        // The nickname is sent exactly as given, with no trimming or validation, so an empty value
        // is sent rather than omitted.
        json["nickname"] = nickname
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.updateGroupNickname(body), resultCallback)
    }

    /**
     * @param activityId 活动id
     */
    fun getActivityGroup(activityId: String, resultCallback: ResultCallback<GroupInfo>) {
        val json = JSONObject()
        json["activityId"] = activityId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.createGroup(body), resultCallback)
    }

    fun quitGroup(targetId: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["targetId"] = targetId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.createPrivateChat(body), resultCallback)
    }

    fun dismissGroup(groupId: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["groupId"] = groupId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.joinGroup(body), resultCallback)
    }

    fun setTop(top: Int, targetId: String, type: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        // The top flag is sent under the key "stickie", not "top", so setTop(1, "g1", t) yields a
        // body with stickie 1, targetId "g1" and type t.
        json["stickie"] = top
        json["targetId"] = targetId
        json["type"] = type
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.setChatStickie(body), resultCallback)
    }

    fun getRongToken(resultCallback: ResultCallback<RYToken>) {
        // No argument and no body are sent, and the RYToken type comes straight from the response.
        executeData(apiService.getRyToken(), resultCallback)
    }

    fun getPrivateInfo(targetId: String, resultCallback: ResultCallback<PrivateInfo>) {
        // targetId is passed to apiService as a plain argument, and unlike the write calls no JSON
        // body is built.
        executeData(apiService.getPrivateChatInfo(targetId), resultCallback)
    }

    fun fetchGroupInfo(targetId: String, resultCallback: ResultCallback<GroupInfo>) {
        executeData(apiService.getGroupInfo(targetId), resultCallback)
    }

    fun listGroupMembers(
        pageInfo: PageInfo?, targetId: String,
        resultCallback: ResultCallback<PagedBucket<Member>>
    ) {
        val json = JSONObject()
        // A null pageInfo leaves the pageInfo key out entirely rather than sending a JSON null.
        if (null != pageInfo) {
            // JSON.toJSON turns the PageInfo bean into a JSONObject of its properties, and the
            // cast throws ClassCastException if it yields anything else.
            json["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        val param = JSONObject()
        // params is attached before targetId is put into it. This works because the map is stored
        // by reference and only serialized at toString below, which gives
        // {"pageInfo":{...},"params":{"targetId":...}}.
        json["params"] = param
        param["targetId"] = targetId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.listGroupMembers(body), resultCallback)
    }

    fun listMsgTags(groupId: String, resultCallback: ResultCallback<PagedBucket<MsgTag>>) {
        // The group id is passed to apiService as a plain argument, so no JSON body is built for
        // this list.
        executeData(apiService.listMsgTags(groupId), resultCallback)
    }

    fun listNotices(
        pageInfo: PageInfo?,
        resultCallback: ResultCallback<PagedBucket<NoticeItem>>
    ) {
        val json = JSONObject()
        if (null != pageInfo) {
            json["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        // An empty params object is still sent, so with a null pageInfo the body is {"params":{}}.
        json["params"] = JSONObject()
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.listGroupInvitations(body), resultCallback)
    }

    fun updateAnnouncement(
        groupId: String,
        announcement: String,
        resultCallback: ResultCallback<Msg>
    ) {
        val json = JSONObject()
        json["groupId"] = groupId
        // The announcement text is stored as given, so an empty string clears nothing here and is
        // simply sent as an empty value.
        json["announcement"] = announcement
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.updateGroupAnnouncement(body), resultCallback)
    }
}
