/*
 * Builds activity requests for the backend and hands the resulting call, with the caller's
 * ResultCallback, to one of the inherited helpers execute, executeData or executeRaw; nothing is
 * returned, so results arrive only through the callback. Methods that send a body assemble a
 * fastjson JSONObject, serialize it and wrap it with JsonMedia.jsonMediaType. For list queries
 * that object is usually an optional pageInfo object beside a params object. Several methods take
 * an init flag that picks executeData when true and execute otherwise, for the same endpoint. The
 * type-switched methods send nothing for codes other than 1, 2 or 3.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.StEntity
import com.fenlatro.simul.model.SuggestResult
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The ViewCallback is passed straight to the ApiRequester constructor, and this class adds no
 * fields of its own.
 */
class ActivityRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun createActivity(
            name: String,
            time: String?,
            venue: String?,
            others: String?,
            callback: ResultCallback<Msg>
    ) {
        val paramsJson = JSONObject()
        paramsJson["name"] = name
        // Only name is sent unconditionally; time, venue and others are added only when non-blank,
        // so a value made only of spaces is dropped rather than sent.
        if (!time.isNullOrBlank()) {
            paramsJson["time"] = time
        }
        if (!venue.isNullOrBlank()) {
            paramsJson["venue"] = venue
        }
        if (!others.isNullOrBlank()) {
            paramsJson["others"] = others
        }
        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.suggestActivity(body), callback)
    }

    fun listUserActivities(
            info: PageInfo?,
            userId: String,
            callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()
        // pageInfo is left out entirely when info is null, and the cast assumes fastjson turns the
        // PageInfo bean into a JSON object.
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["userId"] = userId
        // Resulting body: {"pageInfo":{...},"params":{"userId":...}}.
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listParticipatedActivities(body), callback)
    }

    fun getActivityDescription(
            activityId: String,
            callback: ResultCallback<String>
    ) {
        // This is the only method here that uses executeRaw, and it delivers the result through a
        // String callback.
        executeRaw(apiService.getActivityInfoDetail(activityId), callback)
    }

    fun signUpActivity(
            activityId: String,
            callback: ResultCallback<Msg>
    ) {
        // The id goes to apiService.unfollowActivity as a plain argument; no JSON body is built.
        executeData(apiService.unfollowActivity(activityId), callback)
    }

    fun deleteActivity(
            activityId: String,
            callback: ResultCallback<Msg>
    ) {
        val paramsJson = JSONObject()
        paramsJson["id"] = activityId

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        // The id is wrapped as {"id": activityId} and posted to apiService.followActivity.
        executeData(apiService.followActivity(body), callback)
    }

    fun getActivityDetail(
            init: Boolean,
            activityId: String,
            callback: ResultCallback<ActivityDetail>
    ) {
        // Both branches call the same getActivityInfo endpoint; init only decides whether
        // executeData or execute handles the response.
        if (init) {
            executeData(apiService.getActivityInfo(activityId), callback)
        } else
            execute(apiService.getActivityInfo(activityId), callback)
    }

    fun loadActivityDetail(activityId: String,
                           callback: ResultCallback<ActivityDetail>) {
        executeData(apiService.getActivityBasicInfo(activityId), callback)
    }

    fun getActivityStEntity(
            activityId: String,
            callback: ResultCallback<StEntity>
    ) {
        executeData(apiService.getActivityStEntity(activityId), callback)
    }

    fun listActivitiesByType(
            init: Boolean,
            info: PageInfo?,
            id: String,
            type: Int,
            callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["id"] = id
        paramsJson["params"] = map

        // The body is built before the type check, so for an unknown type it is serialized but
        // never sent, and callback is never invoked.
        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        // type: 1 artist, 2 venue, 3 brand
        when (type) {
            // Example: type 2 with init false calls listVenueEndActivities through execute.
            1 -> {
                if (init) {
                    executeData(apiService.listArtistEndActivities(body), callback)
                } else
                    execute(apiService.listArtistEndActivities(body), callback)
            }
            2 -> {
                if (init) {
                    executeData(apiService.listVenueEndActivities(body), callback)
                } else
                    execute(apiService.listVenueEndActivities(body), callback)
            }
            3 -> {
                if (init) {
                    executeData(apiService.listBrandEndActivities(body), callback)
                } else
                    execute(apiService.listBrandEndActivities(body), callback)
            }
            else -> {
            }
        }
    }

    fun listRecommendedActivities(
            limit: Int,
            callback: ResultCallback<List<ActivityDetail>>
    ) {
        executeData(apiService.listExploreRecentActivities(limit), callback)
    }

    fun getActivitySt(
            type: Int,
            id: String,
            callback: ResultCallback<St>
    ) {
        // type: 1 artist, 2 venue, 3 brand
        when (type) {
            // Any type other than 1, 2 or 3 falls to the empty else branch, so no request is made
            // and callback is never called.
            1 -> {
                executeData(apiService.getArtistActivityStatistic(id), callback)
            }
            2 -> {
                executeData(apiService.getVenueActivityStatistic(id), callback)
            }
            3 -> {
                executeData(apiService.getBrandActivityStatistic(id), callback)
            }
            else -> {
            }
        }
    }

    fun listActivitiesById(
            info: PageInfo?,
            id: String?,
            callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        // A null or blank id leaves params as an empty object {} rather than removing it; unlike
        // the other list methods, this one uses execute.
        if (!id.isNullOrBlank()) {
            map["id"] = id
        }
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(apiService.listRecentParticipatedActivities(body), callback)
    }

    fun searchActivityItems(
            keyword: String?,
            cityCode: String?,
            status: String?,
            simulTicket: Int?,
            recentType: String?,
            tagId: String?,
            fromTimestamp: Long?,
            toTimestamp: Long?,
            info: PageInfo?,
            callback: ResultCallback<PagedBucket<ActivityItem>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        // keyword and simulTicket are put even when null; fastjson's default serialization skips
        // null values, so they simply vanish from the body.
        map["keyword"] = keyword
        // cityCode, status, recentType and tagId are checked with isNullOrEmpty, so a string of
        // spaces is still sent.
        if (!cityCode.isNullOrEmpty()) {
            map["cityCode"] = cityCode
        }
        if (!status.isNullOrEmpty()) {
            map["status"] = status
        }
        map["simulTicket"] = simulTicket
        if (!recentType.isNullOrEmpty()) {
            map["recentType"] = recentType
        }
        if (!tagId.isNullOrEmpty()) {
            map["tagId"] = tagId
        }
        // Zero counts as unset: 0L skips the key, while any other value, such as 1500L, is sent. A
        // null passes this test but is then dropped at serialization, so only non-zero timestamps
        // reach the server.
        if (fromTimestamp == null || fromTimestamp != 0L) {
            map["fromTimestamp"] = fromTimestamp
        }
        if (toTimestamp == null || toTimestamp != 0L) {
            map["toTimestamp"] = toTimestamp
        }
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.searchActivityItems(body), callback)
    }

    fun searchActivityDetails(
            init: Boolean,
            info: PageInfo?,
            keywords: String,
            hasBegin: Boolean,
            callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["keywords"] = keywords
        // sent as a string flag: "0" when hasBegin is set, else "1"
        map["hasBegin"] = if (hasBegin) "0" else "1"
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        if (init) {
            executeData(apiService.searchActivities(body), callback)
        } else
            execute(apiService.searchActivities(body), callback)
    }

    /**
     * 提交活动线索. Null or blank values are left out of the body.
     */
    fun submitActivity(
            link: String?, name: String?, startTime: Long?, endTime: Long?, image: String?, content: String?,
            callback: ResultCallback<SuggestResult>
    ) {
        val paramsJson = JSONObject()
        if (!link.isNullOrBlank()) paramsJson["link"] = link
        if (!name.isNullOrBlank()) paramsJson["name"] = name
        // startTime and endTime are only null-checked, so a value of 0 is still sent.
        startTime?.let { paramsJson["startTime"] = it }
        endTime?.let { paramsJson["endTime"] = it }
        if (!image.isNullOrBlank()) paramsJson["image"] = image
        if (!content.isNullOrBlank()) paramsJson["content"] = content
        // The fields sit at the top level of the body, with no pageInfo or params wrapper.
        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.submitActivity(body), callback)
    }
}
