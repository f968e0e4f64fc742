/*
 * Builds artist requests and passes each call, with the caller's ResultCallback, to the inherited
 * execute or executeData helper, so results come back only through that callback. The paged
 * methods post a fastjson body holding an optional pageInfo object and a params object with the
 * lookup key. getArtistProfile takes the id as a plain argument, while listExploreArtists and
 * listAllArtists send no parameters.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.ExploreArtistItem
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class ArtistRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    fun listArtistMedia(
            info: PageInfo?,
            artistId: String,
            callback: ResultCallback<PagedBucket<Media>>
    ) {
        val paramsJson = JSONObject()
        // pageInfo is left out when info is null, and the cast assumes PageInfo serializes to a
        // JSON object; the body then carries only params.
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["artistId"] = artistId
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listArtistMedia(body), callback)
    }

    fun getArtistProfile(artistId: String, callback: ResultCallback<ArtistProfile>) {
        // Uses execute, while most of the paged methods here use executeData; listAllArtists is
        // the other one that uses execute.
        execute(apiService.getArtist(artistId), callback)
    }

    fun listArtistActivitiesByStatus(
            info: PageInfo?,
            id: String,
            activityStatus: String,
            callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["id"] = id
        // activityStatus is passed through as given, with no check on its value, next to the id
        // under params.
        map["activityStatus"] = activityStatus
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listArtistRecentActivities(body), callback)
    }

    fun listExploreArtists(
            callback: ResultCallback<PagedBucket<ExploreArtistItem>>
    ) {
        executeData(apiService.listTagWithArtists(), callback)
    }

    fun listAllArtists(
            callback: ResultCallback<PagedBucket<ArtistProfile>>
    ) {
        execute(apiService.getHotArtists(), callback)
    }

    fun listFollowedArtists(
            info: PageInfo?,
            userId: String,
            callback: ResultCallback<PagedBucket<ArtistProfile>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        // The userId argument is stored under the key artistId, and the body is posted to
        // apiService.listArtistFans.
        map["artistId"] = userId
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listArtistFans(body), callback)
    }

    fun searchArtists(
            info: PageInfo?,
            keyword: String,
            callback: ResultCallback<PagedBucket<ArtistProfile>>
    ) {
        val paramsJson = JSONObject()
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["keyword"] = keyword
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.searchArtists(body), callback)
    }
}
