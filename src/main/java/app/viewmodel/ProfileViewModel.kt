package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.UserViewModel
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
import e.q.s
import h.r.a.f_2

/**
 * Holds the observable results of profile-related requests, plus one paging cursor per list. Each
 * load method forwards to the repository and publishes the reply into one holder, or the exception
 * into errors. Nothing is returned to the caller directly.
 */
class ProfileViewModel : EventViewModel() {
    private var activityPageInfo: PageInfo? = null
    private val activityUsers = s<List<UserItem>>()
    private var artistPageInfo: PageInfo? = null
    private val artistProfiles = s<List<ArtistProfile>?>()
    private var brandPageInfo: PageInfo? = null
    private val brands = s<List<BrandProfile>>()
    private var contentPageInfo: PageInfo? = null
    private val contentUsers = s<List<UserItem>>()
    private val errors = s<ApiException>()
    private val fieldNames = s<List<String>?>()
    private val followStatus = s<FollowStatus>()
    private var followerPageInfo: PageInfo? = null
    private val followerUsers = s<List<UserItem>>()
    private val illustrations = s<List<Illustrate>>()
    private val manageTags = s<ManageTag>()
    private val ownerActivities = s<List<ActivityDetail>?>()
    private var ownerPageInfo: PageInfo? = null
    private val personalUsers = s<List<PersonalCommonUser>>()
    private val recentContent = s<RecentContent>()
    private val refreshResult = s<Msg>()
    private val relation = s<Relation>()

    private val repository = UserViewModel(this)

    private var searchPageInfo: PageInfo? = null
    private val searchUsers = s<List<UserItem>>()
    private val selectTags = s<List<SelectTag>>()
    private val selectedUser = s<UserItem>()
    private val statusActivities = s<List<ActivityDetail>>()
    private var statusPageInfo: PageInfo? = null
    private val stringResult = s<String>()
    private val submitResult = s<Msg>()
    private val tags = s<List<Tag>>()
    private val uploadToken = s<QiNiuToken>()
    private val userCommon = s<UserCommon>()
    private val userStats = s<St>()
    private var venuePageInfo: PageInfo? = null
    private val venues = s<List<VenueItem>>()
    private val statusStats = s<St>()
    private val updateResult = s<Msg>()
    private val recommendUsers = s<List<UserItem>>()
    private var recommendPageInfo: PageInfo? = null

    fun getUserCommon(): s<UserCommon> {
        return userCommon
    }

    fun getUpdateResult(): s<Msg> {
        return updateResult
    }

    fun loadRelation(userId: String) {
        repository.getUserRelation(userId, object : ErrorCallback<Relation>() {
            override fun onSuccess(data: Relation) {
                relation.k(data)
            }

            override fun onError(exception: ApiException) {
                // Every request reports failures through the single errors holder, with nothing
                // that identifies which call failed.
                errors.k(exception)
            }
        })
    }

    fun getRecentContent(): s<RecentContent> {
        return recentContent
    }

    fun loadRecentContent(userId: String) {
        repository.getRecentContent(userId, object : ErrorCallback<RecentContent>() {
            override fun onSuccess(data: RecentContent) {
                recentContent.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    /**
     * This returns the activities published by loadStatusActivities. The tag list is exposed by
     * getTags2.
     */
    fun getTags(): s<List<ActivityDetail>> {
        return statusActivities
    }

    fun getORelation(): s<Relation> {
        return relation
    }

    fun loadStatus(userId: String) {
        repository.getUserSummary(userId, object : ErrorCallback<St>() {
            override fun onSuccess(data: St) {
                // loadStatus, loadStatusFor, removeFollower and blockUser all publish into
                // statusStats. Its observer cannot tell which of these calls produced a given
                // value.
                statusStats.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun loadFollowStatus(userId: String) {
        repository.getFollowStatus(userId, object : ErrorCallback<FollowStatus>() {
            override fun onSuccess(data: FollowStatus) {
                // loadFollowStatus, followUser and unfollowUser all publish into followStatus, so
                // a value there may come from any of the three.
                followStatus.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun followUser(userId: String) {
        repository.followUser(userId, object : ErrorCallback<FollowStatus>() {
            override fun onSuccess(data: FollowStatus) {
                followStatus.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun loadStatusActivities(
        loadMore: Boolean,
        activityStatus: String,
        userId: String
    ) {
        // This paging rule is shared by every loadMore method here. A fresh load clears the cursor
        // so the request starts at the first page, and only a successful reply advances it. A
        // failed request leaves the cursor as it was, so retrying with loadMore = true asks for
        // the same page again.
        if (!loadMore) {
            statusPageInfo = null
        }

        // The cursor is read when the call is made. Two loadMore calls issued before the first
        // reply both ask for the same page.
        repository.getUserActivitiesByStatus(
            statusPageInfo,
            activityStatus,
            userId,
            object : ErrorCallback<PagedBucket<ActivityDetail>>() {
                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // Only this page's items are published and nothing here merges pages. An
                    // observer must append when it asked with loadMore = true and replace
                    // otherwise.
                    statusActivities.k(data.items)
                    statusPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun updateProfile(
        nickname: String? = null,
        sex: Int? = null,
        avatarKey: String? = null,
        city: String? = null,
        province: String? = null,
        country: String? = null,
        signature: String? = null,
        birthDate: Long? = null,
        constellation: String? = null,
        love: Int? = null,
        loveDisplay: Int? = null,
        profession: String? = null,
        professionDisplay: Int? = null,
        sexDisplay: Int? = null,
        sexLight: Int? = null,
        sign: String? = null,
        signDisplay: Int? = null
    ) {
        // Arguments are passed by position, so this list must keep the exact order of the
        // repository method's parameters. Many neighbours share a type, with several String? and
        // Int? in a row, so a swap still compiles and sends values under the wrong field.
        repository.updateProfile(
            nickname,
            sex,
            avatarKey,
            city,
            province,
            country,
            signature,
            birthDate,
            constellation,
            love,
            loveDisplay,
            profession,
            professionDisplay,
            sexDisplay,
            sexLight,
            sign,
            signDisplay,
            object : ErrorCallback<Msg>() {
                override fun onSuccess(data: Msg) {
                    // saveTags publishes into the same submitResult, so an observer of
                    // getSubmitResult() cannot tell a profile save from a tag save.
                    submitResult.k(data)
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun saveTags(
        tags: List<Tag>
    ) {
        repository.submitTags(
            tags,
            object : ErrorCallback<Msg>() {
                override fun onSuccess(data: Msg) {
                    submitResult.k(data)
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun loadManageTags() {
        repository.getManageTags(object : ErrorCallback<ManageTag>() {
            override fun onSuccess(data: ManageTag) {
                manageTags.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }


    fun getFollowStatus(): s<FollowStatus> {
        return followStatus
    }

    fun getUserStats(): s<St> {
        return userStats
    }

    fun getFollowers(): s<List<UserItem>> {
        return followerUsers
    }

    fun getErrors(): s<ApiException> {
        return errors
    }

    fun getFollowerPageInfo(): PageInfo? {
        return followerPageInfo
    }

    fun getSearchPageInfo(): PageInfo? {
        return searchPageInfo
    }

    fun getActivityPageInfo(): PageInfo? {
        return activityPageInfo
    }

    fun getVenuePageInfo(): PageInfo? {
        return venuePageInfo
    }

    fun getStatusPageInfo(): PageInfo? {
        return statusPageInfo
    }

    fun getContentPageInfo(): PageInfo? {
        return contentPageInfo
    }

    fun getIllustrations(): s<List<Illustrate>> {
        return illustrations
    }


    fun loadIllustrations(userId: String) {

        repository.getUserIllustrations(
            userId,
            object : ErrorCallback<MutableList<Illustrate>>() {
                override fun onSuccess(data: MutableList<Illustrate>) {
                    // The mutable list from the repository is published as-is, typed as a
                    // read-only List.
                    illustrations.k(data)
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            })
    }

    fun loadUserCommon(userId: String) {
        repository.getUserInfo(
            userId,
            object : ErrorCallback<UserCommon>() {
                override fun onSuccess(data: UserCommon) {
                    // The previous value is replaced with the latest reply, so repeated calls for
                    // different users leave the last arrival in userCommon.
                    userCommon.k(data)
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }


    fun getFieldNames(): s<List<String>?> {
        return fieldNames
    }

    fun loadFieldNames(fieldType: String) {
        repository.getFieldOptions(fieldType, object : ErrorCallback<List<String>>() {
            override fun onSuccess(data: List<String>) {
                // fieldNames is typed as nullable, but this method only publishes the non-null
                // list it receives.
                fieldNames.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun getRecommendUsers(): s<List<UserItem>> {
        return recommendUsers
    }

    /**
     * Setting any cursor to null makes the next matching load with loadMore = true start from the
     * first page, the same as loadMore = false.
     */
    fun setRecommendPageInfo(pageInfo: PageInfo?) {
        this.recommendPageInfo = pageInfo
    }

    fun getRecommendPageInfo(): PageInfo? {
        return this.recommendPageInfo
    }

    fun setActivityPageInfo(pageInfo: PageInfo?) {
        activityPageInfo = pageInfo
    }

    fun setSearchPageInfo(pageInfo: PageInfo?) {
        searchPageInfo = pageInfo
    }

    fun setContentPageInfo(pageInfo: PageInfo?) {
        contentPageInfo = pageInfo
    }

    fun setStatusPageInfo(pageInfo: PageInfo?) {
        statusPageInfo = pageInfo
    }

    fun setFollowerPageInfo(pageInfo: PageInfo?) {
        followerPageInfo = pageInfo
    }

    fun setVenuePageInfo(pageInfo: PageInfo?) {
        venuePageInfo = pageInfo
    }

    fun getSearchUsers(): s<List<UserItem>> {
        return searchUsers
    }

    fun getActivityUsers(): s<List<UserItem>> {
        return activityUsers
    }

    fun getContentUsers(): s<List<UserItem>> {
        return contentUsers
    }

    fun getVenues(): s<List<VenueItem>> {
        return venues
    }

    fun searchUsers(
        loadMore: Boolean, keyword: String
    ) {
        if (!loadMore) {
            searchPageInfo = null
        }

        repository.searchUsers(
            searchPageInfo,
            keyword, object : ErrorCallback<PagedBucket<UserItem>>() {
                override fun onSuccess(data: PagedBucket<UserItem>) {
                    searchUsers.k(data.items)
                    searchPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun loadActivityUsers(
        loadMore: Boolean,
        isPreview: Boolean,
        activityId: String
    ) {
        if (!loadMore) {
            activityPageInfo = null
        }
        repository.getActivityUsers(
            activityPageInfo,
            isPreview,
            activityId,
            object : ErrorCallback<PagedBucket<UserItem>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    // This is the only place userStats is written. It changes on every successful
                    // page of activity users, not just the first.
                    userStats.k(data.st)
                    activityUsers.k(data.items)
                    setActivityPageInfo(data.pageInfo)
                }
            })
    }

    fun loadContentUsers(
        loadMore: Boolean, contentId: String, contentType: String
    ) {
        if (!loadMore) {
            contentPageInfo = null
        }
        repository.getContentUsers(
            contentPageInfo,
            contentId, contentType, object : ErrorCallback<PagedBucket<UserItem>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    // The cursor is stored before the items are published, so getContentPageInfo()
                    // already points past this page when observers receive it.
                    setContentPageInfo(data.pageInfo)
                    contentUsers.k(data.items)
                }
            }
        )
    }

    fun loadVenues(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            venuePageInfo = null
        }
        repository.getUserVenues(
            venuePageInfo,
            userId, object : ErrorCallback<PagedBucket<VenueItem>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<VenueItem>) {
                    venues.k(data.items)
                    setVenuePageInfo(data.pageInfo)
                }
            }
        )
    }

    fun loadFollowers(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            followerPageInfo = null
        }
        repository.getUserFriends(
            followerPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<UserItem>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    followerUsers.k(data.items)
                    setFollowerPageInfo(data.pageInfo)
                }
            }
        )
    }

    fun loadRecommendUsers(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            recommendPageInfo = null
        }
        repository.getUserFollowers(
            recommendPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<UserItem>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    // The order matches loadContentUsers: cursor first, then items.
                    setRecommendPageInfo(data.pageInfo)
                    recommendUsers.k(data.items)
                }
            }
        )
    }

    fun updateIntroduction(title: String, introduction: String) {
        repository.updateProfileText(
            title, introduction,
            object : ErrorCallback<Msg>() {
                override fun onSuccess(data: Msg) {
                    // This writes updateResult, not submitResult, so introduction edits are
                    // observed through getUpdateResult().
                    updateResult.k(data)
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun loadStatusFor(userId: String) {
        repository.getUserCounts(userId, object : ErrorCallback<St>() {
            override fun onSuccess(data: St) {
                statusStats.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    /**
     * quietly has a default but comes before userId, so a call that omits it must pass userId by
     * name.
     */
    fun loadUserItem(quietly: Boolean = true, userId: String) {
        repository.getUserItem(quietly, userId, object : ErrorCallback<UserItem>() {
            override fun onSuccess(data: UserItem) {
                selectedUser.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun unfollowUser(userId: String) {
        repository.getFollowStatusDetail(userId, object : ErrorCallback<FollowStatus>() {
            override fun onSuccess(data: FollowStatus) {
                followStatus.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun getStatusStats(): s<St> {
        return statusStats
    }

    fun getSubmitResult(): s<Msg> {
        return submitResult
    }

    fun loadSelectTags() {
        repository.getSelectTags(object : ErrorCallback<PagedBucket<SelectTag>>() {
            override fun onSuccess(data: PagedBucket<SelectTag>) {
                // Only the items are kept; the reply's pageInfo is not stored, so select tags are
                // always fetched as one page.
                selectTags.k(data.items)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun getSelectedUser(): s<UserItem> {
        return selectedUser
    }

    fun removeFollower(userId: String) {
        repository.getUserStat(userId, object : ErrorCallback<St>() {
            override fun onSuccess(data: St) {
                statusStats.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun blockUser(userId: String) {
        repository.getUserStats(userId, object : ErrorCallback<St>() {
            override fun onSuccess(data: St) {
                statusStats.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun getManageTags(): s<ManageTag> {
        return manageTags
    }

    fun loadOwnerActivities(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            ownerPageInfo = null
        }
        repository.getUserActivities(
            ownerPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<ActivityDetail>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    ownerActivities.k(data.items)
                    // The cursor is stored after the items are published, so it changes only once
                    // observers have already been given this page.
                    ownerPageInfo = data.pageInfo
                }

            }
        )
    }

    fun getOwnerPageInfo(): PageInfo? {
        return ownerPageInfo
    }

    fun loadStringById(type: Int, id: String) {
        repository.getTagValue(type, id, object : ErrorCallback<String>() {
            override fun onSuccess(data: String) {
                stringResult.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }
        })
    }

    fun getORefreshResult(): s<Msg> {
        return refreshResult
    }

    fun loadRefreshResult() {
        repository.getMessages(object : ErrorCallback<Msg>() {
            override fun onSuccess(data: Msg) {
                refreshResult.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun getPersonalUsers(): s<List<PersonalCommonUser>> {
        return personalUsers
    }

    fun setOwnerPageInfo(pageInfo: PageInfo?) {
        ownerPageInfo = pageInfo
    }

    fun getStringResult(): s<String> {
        return stringResult
    }

    fun setArtistPageInfo(pageInfo: PageInfo?) {
        // Lets a screen restore or reset the artist cursor without issuing a request.
        artistPageInfo = pageInfo
    }

    fun setBrandPageInfo(pageInfo: PageInfo?) {
        brandPageInfo = pageInfo
    }

    fun getUploadToken(): s<QiNiuToken> {
        return uploadToken
    }

    fun loadUploadToken() {
        repository.getUploadToken(object : ErrorCallback<QiNiuToken>() {
            // The token is published only on success. A failed request leaves any earlier token in
            // place, and errors receives the exception.
            override fun onSuccess(data: QiNiuToken) {
                uploadToken.k(data)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun getTags2(): s<List<Tag>> {
        return tags
    }

    fun loadTags(includeUserTag: Int) {
        repository.getTagsByType(includeUserTag, object : ErrorCallback<List<Tag>>() {
            override fun onSuccess(data: List<Tag>) {
                // On the JVM this cast only checks for java.util.List. It passes for any list the
                // repository returns and does not make a read-only list mutable.
                tags.k(data as MutableList<Tag>)
            }

            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

        })
    }

    fun getSelectTags(): s<List<SelectTag>> {
        return selectTags
    }

    fun getOwnerActivities(): s<List<ActivityDetail>?> {
        return ownerActivities
    }

    fun getArtistPageInfo(): PageInfo? {
        return artistPageInfo
    }

    fun loadArtistProfiles(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            artistPageInfo = null
        }

        repository.getArtistProfiles(
            artistPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<ArtistProfile>>() {
                override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                    artistProfiles.k(data.items)
                    artistPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }
            }
        )
    }

    fun getArtistProfiles(): s<List<ArtistProfile>?> {
        return artistProfiles
    }

    fun loadBrands(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            brandPageInfo = null
        }
        repository.getBrandProfiles(
            brandPageInfo,
            userId, object : ErrorCallback<PagedBucket<BrandProfile>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<BrandProfile>) {
                    brands.k(data.items)
                    setBrandPageInfo(data.pageInfo)
                }
            }
        )
    }

    fun getBrandPageInfo(): PageInfo? {
        return brandPageInfo
    }

    fun getBrands(): s<List<BrandProfile>> {
        return brands
    }

    fun loadPersonalUsers(
        pageInfo: PageInfo?
    ) {
        // Unlike the other paged loads, no cursor is kept here. The caller supplies pageInfo every
        // time, and the reply's pageInfo is dropped, so the caller must track paging itself.
        repository.getPersonalUsers(
            pageInfo,
            object : ErrorCallback<PagedBucket<PersonalCommonUser>>() {
                override fun onError(exception: ApiException) {
                    errors.k(exception)
                }

                override fun onSuccess(data: PagedBucket<PersonalCommonUser>) {
                    personalUsers.k(data.items)
                }

            })
    }

    fun loadActions(){
        repository.getActions(object : ErrorCallback<ArrayList<Action>>() {
            override fun onError(exception: ApiException) {
                errors.k(exception)
            }

            override fun onSuccess(data: ArrayList<Action>) {
                // The action list is handed on and not held here; no getter in this class exposes
                // it.
                f_2.b(data)
            }
        })
    }
}
