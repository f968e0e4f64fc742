/*
 * Builds JSON request bodies for the moment, comment, reply, simul, report, memory and feeling
 * endpoints, then hands each apiService call and the caller's ResultCallback to the inherited
 * executeData or execute. The paged list methods share one shape: an optional "pageInfo" object
 * converted from the PageInfo bean, plus a "params" object of filters. The create and report
 * methods send a flat object of fields. The delete methods pass their IDs straight to apiService
 * and send no body. The class has no fields of its own, so calls are independent and need no
 * particular order.
 */
package app.repository

import android.text.TextUtils
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.CommentItem
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.Memory
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.ReplyItem
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The ViewCallback is handed unchanged to ApiRequester, which supplies apiService, execute and
 * executeData to every method below.
 */
class MomentRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun fetchUserMoments(pageInfo: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        // When pageInfo is null the "pageInfo" key is left out entirely, so the server receives
        // only "params". fastjson turns the PageInfo bean's properties into a JSONObject.
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["userId"] = userId
        payload["params"] = params
        // Every body-carrying method serializes its payload to a string and wraps it with the same
        // JsonMedia media type.
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        // fetchProfileMoments builds exactly the same payload but posts it to
        // listUserFeelingMoments, so the endpoint is the only thing that differs between the two.
        executeData(apiService.listUserMoments(body), callback)
    }

    fun fetchCommentReplies(pageInfo: PageInfo?, commentId: String, fromTimestamp: Long?, callback: ResultCallback<PagedBucket<ReplyItem>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["commentId"] = commentId
        // Only a non-null fromTimestamp adds the key, so null means the field is absent rather
        // than present with a null value.
        if (fromTimestamp != null) {
            params["fromTimestamp"] = fromTimestamp
        }
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listReplies(body), callback)
    }

    fun fetchUserMomentsBefore(pageInfo: PageInfo?, timestamp: Long?, userId: String, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        // With timestamp null and userId "u1", params becomes {"userId":"u1"}; with timestamp 1000
        // it becomes {"timestamp":1000,"userId":"u1"}.
        if (timestamp != null) {
            params["timestamp"] = timestamp
        }
        params["userId"] = userId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        // This request goes to listSimulMoments, not to listUserMoments.
        executeData(apiService.listSimulMoments(body), callback)
    }

    fun fetchProfileMoments(pageInfo: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["userId"] = userId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listUserFeelingMoments(body), callback)
    }

    /**
     * 回应评论(主)
     */
    fun postComment(activityId: String?, contentId: String, contentType: String, text: String, callback: ResultCallback<CommentItem>) {
        // The body is flat, with no "pageInfo" or "params" wrapper.
        val payload = JSONObject()
        // TextUtils.isEmpty is true for both null and "", so either value leaves activityId out of
        // the body.
        if (!TextUtils.isEmpty(activityId)) {
            payload["activityId"] = activityId
        }
        payload["contentId"] = contentId
        payload["contentType"] = contentType
        payload["text"] = text
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.createComment(body), callback)
    }

    /**
     * 回复评论(副)
     */
    fun postReply(commentId: String, contentId: String, text: String, toReplyId: String?, callback: ResultCallback<ReplyItem>) {
        val payload = JSONObject()
        payload["commentId"] = commentId
        payload["contentId"] = contentId
        payload["text"] = text
        // As with activityId above, a null or empty toReplyId is omitted rather than sent.
        if (!TextUtils.isEmpty(toReplyId)) {
            payload["toReplyId"] = toReplyId
        }
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.createReply(body), callback)
    }

    /**
     * 创建一个举报
     */
    fun reportViolation(contentId: String, contentType: String, violationType: String, violationContent: String, callback: ResultCallback<Msg>) {
        val payload = JSONObject()
        // These keys are snake_case, unlike the camelCase keys in the other bodies here, so
        // renaming them would change what this endpoint receives.
        payload["content_id"] = contentId
        payload["content_type"] = contentType
        payload["violation_type"] = violationType
        payload["violation_content"] = violationContent
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.submitReport(body), callback)
    }

    fun setSimulValue(curSimulVal: Int, activityId: String?, contentId: String, contentType: String, callback: ResultCallback<Msg>) {
        val payload = JSONObject()
        if (!TextUtils.isEmpty(activityId)) {
            payload["activityId"] = activityId
        }
        // curSimulVal is written as a JSON number.
        payload["curSimulVal"] = curSimulVal
        payload["contentId"] = contentId
        payload["contentType"] = contentType
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.createSimul(body), callback)
    }

    fun deleteSimul(contentType: String, contentId: String, callback: ResultCallback<Msg>) {
        // The delete calls send no JSON body, and their arguments go to apiService in the order
        // shown. Here that order is contentType then contentId, which is the reverse of
        // setSimulValue's parameters.
        executeData(apiService.deleteSimul(contentType, contentId), callback)
    }

    fun deleteFeeling(feelingId: String, activityId: String, callback: ResultCallback<Msg>) {
        executeData(apiService.deleteFeeling(feelingId, activityId), callback)
    }

    /**
     * 删除评论(主)
     */
    fun deleteComment(id: String, contentId: String, contentType: String, callback: ResultCallback<Msg>) {
        executeData(apiService.deleteComment(id, contentId, contentType), callback)
    }

    /**
     * 删除Moment
     */
    fun deleteMoment(postId: String, callback: ResultCallback<Msg>) {
        executeData(apiService.deletePost(postId), callback)
    }

    /**
     * 删除评论的评论或者回复
     */
    fun deleteReply(commentId: String, replyId: String, callback: ResultCallback<Msg>) {
        executeData(apiService.deleteReply(commentId, replyId), callback)
    }

    fun fetchEntityMoments(pageInfo: PageInfo?, entityId: String, entityType: String, userId: String?, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["entityId"] = entityId
        params["entityType"] = entityType
        // userId is optional here: null or empty leaves it out, while entityId and entityType are
        // always sent.
        if (!TextUtils.isEmpty(userId)) {
            params["userId"] = userId
        }
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listEntityFeelingMoments(body), callback)
    }

    fun fetchTagFeelings(tagId: String, callback: ResultCallback<List<Feeling>>) {
        // This call goes through execute instead of executeData, and the callback receives a plain
        // List<Feeling> rather than a PagedBucket.
        execute(apiService.listTagFeelings(tagId), callback)
    }

    fun fetchUserMemories(pageInfo: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<Memory>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["userId"] = userId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listMemories(body), callback)
    }

    fun fetchTagMoments(pageInfo: PageInfo?, tagId: String, cityCode: String?, criteria: String?, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        // cityCode and criteria are only sent together. With cityCode "c1" and criteria null or
        // blank, params gets {"cityCode":"c1","criteria":"NotEqual"}. With cityCode "c1" and
        // criteria "Equal", it gets "Equal". With cityCode blank, both keys are dropped even if
        // criteria is set.
        if (!cityCode.isNullOrBlank()) {
            params["cityCode"] = cityCode
            if (criteria.isNullOrBlank()) {
                params["criteria"] = "NotEqual"
            } else {
                params["criteria"] = criteria
            }
        }
        params["tagId"] = tagId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listMixedMomentFeed(body), callback)
    }

    /**
     * 获取Moment详情
     */
    fun fetchMomentDetail(contentId: String, contentType: String, callback: ResultCallback<Moment>) {
        val payload = JSONObject()
        payload["contentId"] = contentId
        payload["contentType"] = contentType
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        // The detail request uses a flat body and goes through execute, not executeData.
        execute(apiService.getMoment(body), callback)
    }

    /**
     * 获取评论列表
     */
    fun fetchCommentList(pageInfo: PageInfo?, contentId: String, contentType: String, callback: ResultCallback<PagedBucket<CommentItem>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["contentId"] = contentId
        params["contentType"] = contentType
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        // The comment list uses the same pageInfo/params layout as the moment lists, with both
        // contentId and contentType always present.
        executeData(apiService.listComments(body), callback)
    }

    /**
     * 获取对事件的所有moments
     */
    fun fetchActivityMoments(pageInfo: PageInfo?, activityId: String, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["activityId"] = activityId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listActivityFeelingMoments(body), callback)
    }

    /**
     * 根据Hashtag Id 获取Moments
     */
    fun fetchHashtagMoments(pageInfo: PageInfo?, hashtagId: String, callback: ResultCallback<PagedBucket<Moment>>) {
        val payload = JSONObject()
        pageInfo?.let { payload.put("pageInfo", JSON.toJSON(it) as JSONObject) }
        val params = JSONObject()
        params["hashtagId"] = hashtagId
        payload["params"] = params
        val body = payload.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listHashTagMoments(body), callback)
    }
}
