/*
 * Turns user, follow, tag, profile and album operations into calls on getApiService() and hands
 * each call, with the caller's callback, to executeData, execute or executeRaw inherited from
 * ApiRequester. Results come back only through that callback, and every public method returns
 * Unit. Bodies are fastjson JSONObject text turned into an OkHttp RequestBody with JsonMedia's
 * type. Paged list requests share one shape: an optional "pageInfo" object plus a "params" object
 * holding the filters. The class declares no fields of its own, so the shown methods do not depend
 * on being called in any order.
 */
package app.repository

import android.text.TextUtils
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.FollowStatus
import com.fenlatro.simul.model.Illustrate
import com.fenlatro.simul.model.ManageTag
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.PersonalCommonUser
import com.fenlatro.simul.model.QiNiuToken
import com.fenlatro.simul.model.RecentContent
import com.fenlatro.simul.model.Relation
import com.fenlatro.simul.model.SelectTag
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.UserCommon
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.TemplateView
import com.fenlatro.simul.model.UserProfile
import com.fenlatro.simul.model.ExpActivity
import okhttp3.RequestBody.Companion.toRequestBody

class UserViewModel(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    /**
     * Lists activities for userId by sending {"pageInfo":{...},"params":{"userId":...}} to
     * listCommonActivities, the same shape pagedBody builds.
     */
    fun getUserActivities(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<ActivityDetail>>) {
        val json = JSONObject()
        // A null page leaves the pageInfo key out entirely, so the server sees only params;
        // otherwise fastjson turns the PageInfo bean's fields into a JSONObject.
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        // The JSON text becomes the request body with the media type from JsonMedia.
        executeData(getApiService().listCommonActivities(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /**
     * Both branches send the same getUser(userId) request. silent picks executeData over execute
     * and changes nothing else.
     */
    fun getUserItem(silent: Boolean, userId: String, callback: ResultCallback<UserItem>) {
        if (silent)
            executeData(getApiService().getUser(userId), callback)
        else
            execute(getApiService().getUser(userId), callback)
    }

    /**
     * Reads St from getFansStatistic. getUserStats, getUserSummary and getUserCounts return the
     * same St type but from getFollowStatistic, getUserStatistic and getFollowActivityStatistic,
     * so choose by endpoint and not by method name.
     */
    fun getUserStat(userId: String, callback: ResultCallback<St>) {
        executeData(getApiService().getFansStatistic(userId), callback)
    }

    /**
     * Followers of userId come from the getUserFans endpoint, with the same paged body as
     * getUserActivities.
     */
    fun getUserFollowers(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<UserItem>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        executeData(getApiService().getUserFans(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserStats(userId: String, callback: ResultCallback<St>) {
        executeData(getApiService().getFollowStatistic(userId), callback)
    }

    /**
     * Same paged body as getUserActivities, with activityStatus added beside userId in params and
     * sent to getUserFollowedActivities. The status string is passed through without any check.
     */
    fun getUserActivitiesByStatus(
        page: PageInfo?,
        activityStatus: String,
        userId: String,
        callback: ResultCallback<PagedBucket<ActivityDetail>>
    ) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("activityStatus", activityStatus)
            put("userId", userId)
        }
        executeData(getApiService().getUserFollowedActivities(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /**
     * Lists artists followed by userId through listFollowedArtists. getBrandProfiles,
     * getUserFriends and getUserVenues build the identical body for listFollowedBrands,
     * listFollowedUsers and listFollowedVenues.
     */
    fun getArtistProfiles(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<ArtistProfile>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        executeData(getApiService().listFollowedArtists(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getBrandProfiles(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<BrandProfile>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        executeData(getApiService().listFollowedBrands(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserFriends(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<UserItem>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        executeData(getApiService().listFollowedUsers(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserVenues(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<VenueItem>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("userId", userId)
        }
        executeData(getApiService().listFollowedVenues(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserRelation(userId: String, callback: ResultCallback<Relation>) {
        executeData(getApiService().getUserRelation(userId), callback)
    }

    fun getUserSummary(userId: String, callback: ResultCallback<St>) {
        executeData(getApiService().getUserStatistic(userId), callback)
    }

    fun getManageTags(callback: ResultCallback<ManageTag>) {
        executeData(getApiService().getManageTags(), callback)
    }

    /**
     * Sends names and ids as two parallel arrays, where index i of "tags" and of "tagIds" come
     * from the same Tag. For example, tags a:"jazz" and b:"film" give tags ["jazz","film"] and
     * tagIds [a,b]. An empty list sends two empty arrays.
     */
    fun submitTags(tags: List<Tag>, callback: ResultCallback<Msg>) {
        val json = JSONObject()
        val ids = JSONArray()
        val names = JSONArray()
        tags.forEach { tag ->
            ids.add(tag.id)
            names.add(tag.name)
        }
        json["tags"] = names
        json["tagIds"] = ids
        // Unlike the paged reads, this call goes through execute rather than executeData.
        execute(getApiService().updatePersonalTags(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /**
     * Builds a partial update in which every null argument is left out of the body, so only the
     * fields the caller set are sent; all nulls produce "{}". The text fields follow differing
     * blank rules below.
     */
    fun updateProfile(
        name: String?,
        sex: Int?,
        avatarKey: String?,
        city: String?,
        province: String?,
        country: String?,
        signature: String?,
        birthDate: Long?,
        constellation: String?,
        love: Int?,
        loveDisplay: Int?,
        profession: String?,
        professionDisplay: Int?,
        sexDisplay: Int?,
        sexLight: Int?,
        sign: String?,
        signDisplay: Int?,
        callback: ResultCallback<Msg>
    ) {
        val json = JSONObject()
        // A blank name is dropped; otherwise characters at or below ' ' (spaces and control
        // characters) are trimmed from both ends. "  Ann\n" sends "Ann", and "   " sends nothing.
        name?.let {
            if (name.isNotBlank()) {
                json["name"] = name.trim { it <= ' ' }
            }
        }
        sex?.let {
            json["sex"] = sex
        }
        avatarKey?.let {
            if (avatarKey.isNotBlank()) {
                // The body key is the literal string "avartarKey", used exactly as written; blank
                // keys are skipped.
                json["avartarKey"] = avatarKey
            }
        }
        birthDate?.let {
            // 0L counts as unset, so a birth date of exactly 0 is never sent.
            if (birthDate != 0L) {
                json["birthDate"] = birthDate
            }
        }
        constellation?.let {
            if (constellation.isNotBlank()) {
                json["constellation"] = constellation
            }
        }
        love?.let {
            json["love"] = love
        }
        loveDisplay?.let {
            json["loveDisplay"] = loveDisplay
        }
        // profession and sign have no blank check, so "" or "  " goes out as given, unlike name or
        // signature.
        profession?.let {
            json["profession"] = profession
        }
        professionDisplay?.let {
            json["professionDisplay"] = professionDisplay
        }
        sexDisplay?.let {
            json["sexDisplay"] = sexDisplay
        }
        sexLight?.let {
            json["sexLight"] = sexLight
        }
        sign?.let {
            json["sign"] = sign
        }
        signDisplay?.let {
            json["signDisplay"] = signDisplay
        }
        signature?.let {
            if (signature.isNotBlank()) {
                // Same blank skip and trimming as name.
                json["signature"] = signature.trim { it <= ' ' }
            }
        }
        // TextUtils.isEmpty skips only null and "", so a whitespace-only country, province or city
        // is still sent.
        if (!TextUtils.isEmpty(country)) {
            json["country"] = country
        }
        if (!TextUtils.isEmpty(province)) {
            json["province"] = province
        }
        if (!TextUtils.isEmpty(city)) {
            json["city"] = city
        }
        execute(getApiService().updatePersonalProfile(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /**
     * Same paged shape, with keyword in params instead of userId.
     */
    fun searchUsers(page: PageInfo?, keyword: String, callback: ResultCallback<PagedBucket<UserItem>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("keyword", keyword)
        }
        executeData(getApiService().searchUsers(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getFollowStatus(userId: String, callback: ResultCallback<FollowStatus>) {
        executeData(getApiService().getFollowStatus(userId), callback)
    }

    /**
     * title and introduction are always both included in the body sent to updateBarea, even when
     * empty.
     */
    fun updateProfileText(title: String, introduction: String, callback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["title"] = title
        json["introduction"] = introduction
        execute(getApiService().updateBarea(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserCounts(userId: String, callback: ResultCallback<St>) {
        executeData(getApiService().getFollowActivityStatistic(userId), callback)
    }

    fun getActions(callback: ResultCallback<ArrayList<Action>>) {
        executeData(getApiService().getCheckActions(), callback)
    }

    fun checkHasBoundWx(callback: ResultCallback<Msg>) {
        executeData(getApiService().checkHasBoundWx(), callback)
    }

    /**
     * Follow puts the user id in a body under the key "id", while unfollowUser passes it as a
     * plain argument; both report back a FollowStatus.
     */
    fun followUser(userId: String, callback: ResultCallback<FollowStatus>) {
        val json = JSONObject()
        json["id"] = userId
        executeData(getApiService().followUser(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getTagsByType(type: Int, callback: ResultCallback<List<Tag>>) {
        executeData(getApiService().listAllTags(type), callback)
    }

    /**
     * type picks the detail endpoint: 1 for artist, 2 for venue, 3 for brand, each through
     * executeRaw so the callback receives a String. Any other type makes no request, and this
     * method never passes the callback on.
     */
    fun getTagValue(type: Int, id: String, callback: ResultCallback<String>) {
        when (type) {
            1 -> executeRaw(getApiService().getArtistDetail(id), callback)
            2 -> executeRaw(getApiService().getVenueDetail(id), callback)
            3 -> executeRaw(getApiService().getBrandDetail(id), callback)
        }
    }

    fun unfollowUser(userId: String, callback: ResultCallback<FollowStatus>) {
        executeData(getApiService().unfollowUser(userId), callback)
    }

    /**
     * isPreview is sent as the integer 1 or 0, not as a JSON boolean, next to activityId in
     * params.
     */
    fun getActivityUsers(page: PageInfo?, isPreview: Boolean, activityId: String, callback: ResultCallback<PagedBucket<UserItem>>) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("activityId", activityId)
            if (isPreview) {
                put("isPreview", 1)
            } else {
                put("isPreview", 0)
            }
        }
        executeData(getApiService().listActivityFollowedUsers(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    fun getUserIllustrations(userId: String, callback: ResultCallback<List<Illustrate>>) {
        executeData(getApiService().getFameHallIllustrates(userId), callback)
    }

    /**
     * A paged list with no filters, whose params is sent as an empty object rather than left out.
     */
    fun getPersonalUsers(
        page: PageInfo?,
        callback: ResultCallback<PagedBucket<PersonalCommonUser>>
    ) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        // params 字段为空
        json["params"] = JSONObject()

        executeData(
            getApiService().listCommonUsers(json.toString().toRequestBody(JsonMedia.getJsonMediaType())),
            callback
        )
    }

    /**
     * This overload sends no scene; the scene-taking getRecentContent further down reaches the
     * two-argument form of the same API method.
     */
    fun getRecentContent(
        userId: String,
        callback: ResultCallback<RecentContent>
    ) {
        // The userId is passed straight to getRecentContent without a JSON body.
        executeData(
            getApiService().getRecentContent(userId),
            callback
        )
    }

    /**
     * fieldType sits at the top level of the body as {"fieldType":...}, not inside params. The
     * reply is a list of option strings from getProfileConstants.
     */
    fun getFieldOptions(
        fieldType: String,
        callback: ResultCallback<List<String>>
    ) {
        val json = JSONObject()
        json["fieldType"] = fieldType

        executeData(
            getApiService().getProfileConstants(json.toString().toRequestBody(JsonMedia.getJsonMediaType())),
            callback
        )
    }

    /**
     * Requests an upload token from getQiniuToken with no body or arguments.
     */
    fun getUploadToken(callback: ResultCallback<QiNiuToken>) {
        executeData(
            getApiService().getQiniuToken(),
            callback
        )
    }

    /**
     * listTagIndex is called with no paging input, though the result is typed as a PagedBucket.
     */
    fun getSelectTags(callback: ResultCallback<PagedBucket<SelectTag>>) {
        executeData(
            getApiService().listTagIndex(),
            callback
        )
    }

    /**
     * Lists users tied to one piece of content, identified by the contentType and contentId pair
     * in params, via listSimulUsers.
     */
    fun getContentUsers(
        page: PageInfo?,
        contentId: String,
        contentType: String,
        callback: ResultCallback<PagedBucket<UserItem>>
    ) {
        val json = JSONObject()
        page?.let {
            val pageInfo = JSON.toJSON(page) as JSONObject
            json["pageInfo"] = pageInfo
        }
        json["params"] = JSONObject().apply {
            put("contentType", contentType)
            put("contentId", contentId)
        }
        executeData(
            getApiService().listSimulUsers(json.toString().toRequestBody(JsonMedia.getJsonMediaType())),
            callback
        )
    }

    fun getUserInfo(userId: String, callback: ResultCallback<UserCommon>) {
        executeData(
            getApiService().getUserCommon(userId),
            callback
        )
    }

    /**
     * Same silent split as getUserItem, here for the fuller UserProfile.
     */
    fun getUserProfile(silent: Boolean, userId: String, callback: ResultCallback<UserProfile>) {
        if (silent)
            executeData(getApiService().getUserProfile(userId), callback)
        else
            execute(getApiService().getUserProfile(userId), callback)
    }

    /**
     * Reads the album as Media items; saveUserAlbum is the write side.
     */
    fun getUserAlbum(userId: String, callback: ResultCallback<List<Media>>) {
        executeData(getApiService().getUserAlbum(userId), callback)
    }

    /** keys: the album's upload keys, comma-separated, in display order; "" clears the album. */
    fun saveUserAlbum(keys: String, callback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["keys"] = keys
        execute(getApiService().saveUserAlbum(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /** count is the day's running total for this user, not the clicks since the last send. */
    fun biuUser(userId: String, count: Int, callback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["userId"] = userId
        json["count"] = count
        executeData(getApiService().biuUser(json.toString().toRequestBody(JsonMedia.getJsonMediaType())), callback)
    }

    /**
     * The biu list and the medal list are both paged per user and share pagedBody, so the same
     * body shape goes to two different endpoints.
     */
    fun getBiuUsers(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<TemplateView>>) {
        executeData(getApiService().listBiuUsers(pagedBody(page, userId)), callback)
    }

    fun getUserMedals(page: PageInfo?, userId: String, callback: ResultCallback<PagedBucket<TemplateView>>) {
        executeData(getApiService().listUserMedals(pagedBody(page, userId)), callback)
    }

    /** {"pageInfo":{...},"params":{"userId":"42"}}, as the other paged user lists send it. */
    private fun pagedBody(page: PageInfo?, userId: String) = JSONObject().apply {
        // Same null-page rule as the inline builders: no pageInfo key when page is null.
        page?.let { this["pageInfo"] = JSON.toJSON(it) as JSONObject }
        this["params"] = JSONObject().apply { put("userId", userId) }
    }.toString().toRequestBody(JsonMedia.getJsonMediaType())

    /** scene: the template set the content is laid out for, e.g. "USERCARD" for the profile card. */
    fun getRecentContent(userId: String, scene: String, callback: ResultCallback<RecentContent>) {
        executeData(getApiService().getRecentContent(userId, scene), callback)
    }

    /**
     * Reads ExpActivity for userId with no request body.
     */
    fun getExpActivity(userId: String, callback: ResultCallback<ExpActivity>) {
        executeData(getApiService().getExpActivity(userId), callback)
    }
}
