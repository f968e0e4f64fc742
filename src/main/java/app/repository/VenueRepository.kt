/*
 * Builds venue, scene and activity requests against the API service and passes each call, with its
 * ResultCallback, to the inherited executeData or execute, so results arrive through the callback
 * instead of as return values. Paged queries share one body shape: an optional "pageInfo" object
 * converted from PageInfo by fastjson, plus a "params" object holding the query fields. That body
 * is serialized and sent with JsonMedia.jsonMediaType. The scene-list and init-parameter calls
 * send an empty JSON object body, while the nearby, activity and profile lookups pass their
 * arguments straight to the service method.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.InitParam
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.SceneItem
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.model.VenueProfile
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 场地相关数据仓库类。
 *
 * 封装与场地（Venue）相关的网络请求，包括附近场地查询、搜索、媒体内容获取、
 * 场景标签查询、活动列表获取、初始化参数获取等。
 * 继承 [ApiRequester]，提供 [executeData] 等结果回调操作。
 */
class VenueRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * 获取附近场地列表。
     *
     * @param page 页码
     * @param pageSize 每页条数
     * @param latitude 纬度
     * @param longitude 经度
     * @param callback 数据回调，返回场地列表
     */
    fun getNearbyVenues(page: Int, pageSize: Int, latitude: Double?, longitude: Double?, callback: ResultCallback<List<VenueItem>>) {
        // Null coordinates are forwarded unchanged here, unlike searchVenues, which drops null and
        // zero coordinates.
        executeData(getApiService().listExploreVenues(page, pageSize, latitude, longitude), callback)
    }

    /**
     * 获取初始化参数。
     *
     * @param callback 数据回调，返回初始化参数
     */
    fun getInitParam(callback: ResultCallback<InitParam>) {
        val params = JSONObject()
        // An empty JSONObject serializes to {}, so the request still carries a JSON body with no
        // fields.
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(getApiService().getSceneInitParam(body), callback)
    }

    /**
     * 获取活动列表。
     *
     * @param latitude 纬度
     * @param longitude 经度
     * @param callback 数据回调，返回活动详情列表
     */
    fun getActivityDetails(latitude: String, longitude: String, callback: ResultCallback<ArrayList<ActivityDetail>>) {
        // Coordinates are taken as strings here, unlike the Double parameters of getNearbyVenues
        // and searchVenues.
        executeData(getApiService().getSceneActivities(latitude, longitude), callback)
    }

    /**
     * 获取场景列表。
     *
     * @param callback 数据回调，返回场景项列表
     */
    fun getSceneList(callback: ResultCallback<List<SceneItem>>) {
        val params = JSONObject()
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(getApiService().listSceneVenues(body), callback)
    }

    /**
     * 按日期和标签获取场景列表。
     *
     * @param day 日期
     * @param tagId 标签ID
     * @param callback 数据回调，返回场景项列表
     */
    fun getScenesByDayTag(day: String, tagId: String, callback: ResultCallback<List<SceneItem>>) {
        val params = JSONObject()
        // Both fields are always added, even when blank, unlike the optional fields in
        // searchVenues.
        params["day"] = day
        params["tagId"] = tagId
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        execute(getApiService().listSceneUsers(body), callback)
    }

    /**
     * 获取用户相关的场地列表（分页）。
     *
     * @param pageInfo 分页信息
     * @param userId 用户ID
     * @param callback 数据回调，返回分页的场地项列表
     */
    fun getUserVenues(pageInfo: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<VenueItem>>) {
        val params = JSONObject()
        if (pageInfo != null) {
            // A null pageInfo leaves the key out, so getUserVenues(null, "u1") sends
            // {"params":{"userId":"u1"}}. The cast needs fastjson to produce a JSONObject from
            // PageInfo; otherwise it throws ClassCastException.
            params["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        val paramsObj = JSONObject()
        paramsObj["userId"] = userId
        // The query fields are nested under "params" instead of sitting at the top level beside
        // pageInfo.
        params["params"] = paramsObj
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(getApiService().listVenueFans(body), callback)
    }

    /**
     * 获取场地关联的媒体内容（分页）。
     *
     * @param pageInfo 分页信息
     * @param venueId 场地ID
     * @param callback 数据回调，返回分页的媒体列表
     */
    fun getVenueMedia(pageInfo: PageInfo?, venueId: String, callback: ResultCallback<PagedBucket<Media>>) {
        val params = JSONObject()
        if (pageInfo != null) {
            // This handles pageInfo the same way as getUserVenues; only the venueId filter
            // differs.
            params["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        val paramsObj = JSONObject()
        paramsObj["venueId"] = venueId
        params["params"] = paramsObj
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(getApiService().listVenueMedia(body), callback)
    }

    /**
     * 获取场地资料详情。
     *
     * @param id 场地ID
     * @param callback 数据回调，返回场地资料
     */
    fun getVenueProfile(id: String, callback: ResultCallback<VenueProfile>) {
        execute(getApiService().getVenue(id), callback)
    }

    /**
     * 获取场地关联的活动列表（分页）。
     *
     * @param pageInfo 分页信息
     * @param id 场地ID
     * @param activityStatus 活动状态
     * @param callback 数据回调，返回分页的活动详情列表
     */
    fun getActivities(pageInfo: PageInfo?, id: String, activityStatus: String, callback: ResultCallback<PagedBucket<ActivityDetail>>) {
        val params = JSONObject()
        if (pageInfo != null) {
            params["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        val paramsObj = JSONObject()
        // id and activityStatus are always sent, with no blank check.
        paramsObj["id"] = id
        paramsObj["activityStatus"] = activityStatus
        params["params"] = paramsObj
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(getApiService().listVenueRecentActivities(body), callback)
    }

    /**
     * 搜索场地。
     *
     * @param pageInfo 分页信息
     * @param keyword 搜索关键字
     * @param cityCode 城市编码
     * @param latitude 纬度
     * @param longitude 经度
     * @param callback 数据回调，返回分页的场地项列表
     */
    fun searchVenues(pageInfo: PageInfo?, keyword: String?, cityCode: String?, latitude: Double?, longitude: Double?, callback: ResultCallback<PagedBucket<VenueItem>>) {
        val params = JSONObject()
        if (pageInfo != null) {
            params["pageInfo"] = JSON.toJSON(pageInfo) as JSONObject
        }
        val paramsObj = JSONObject()
        // A blank keyword or cityCode is omitted, so "  " behaves like null and that filter is not
        // applied.
        if (!keyword.isNullOrBlank()) {
            paramsObj["keyword"] = keyword
        }
        if (!cityCode.isNullOrBlank()) {
            paramsObj["cityCode"] = cityCode
        }
        // Zero counts as absent: a coordinate of exactly 0.0 is dropped like null. With no
        // keyword, city or coordinates, params ends up as {}.
        if (latitude != null && latitude != 0.0) {
            paramsObj["latitude"] = latitude
        }
        if (longitude != null && longitude != 0.0) {
            paramsObj["longitude"] = longitude
        }
        // params is attached even when empty, so the body always has a "params" key.
        params["params"] = paramsObj
        val body = params.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(getApiService().searchVenues(body), callback)
    }
}
