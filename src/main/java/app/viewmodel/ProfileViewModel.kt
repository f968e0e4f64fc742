/*
 * Holds the data for user profile screens and loads it through one repository. Each load method
 * hands the repository an ErrorCallback. On success the callback posts the result to one
 * MutableLiveData. On failure it posts the ApiException to the shared errors stream. Paged lists
 * keep a PageInfo cursor per list: passing loadMore=false clears the cursor, and each successful
 * reply stores its pageInfo for the next call. Several loads share one LiveData (statusStats,
 * followStatus, submitResult). Observers of those streams therefore see whichever reply was posted
 * last.
 */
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
import androidx.lifecycle.MutableLiveData
import com.orhanobut.logger.Logger

class ProfileViewModel : EventViewModel() {
    /**
     * Each ...PageInfo field is the cursor for one paged list. Null means the next request asks
     * for the first page. The field changes only when loadMore is false, when a reply succeeds, or
     * when a setter is called.
     */
    private var activityPageInfo: PageInfo? = null
    private val activityUsers = MutableLiveData<List<UserItem>>()
    @JvmField var artistPageInfo: PageInfo? = null
    @JvmField val artistProfiles = MutableLiveData<List<ArtistProfile>?>()
    @JvmField var brandPageInfo: PageInfo? = null
    @JvmField val brands = MutableLiveData<List<BrandProfile>>()
    private var contentPageInfo: PageInfo? = null
    private val contentUsers = MutableLiveData<List<UserItem>>()
    /**
     * Shared by every load method, so an observer cannot tell from the stream alone which request
     * failed. postValue keeps only the latest pending value, so two failures close together may
     * reach observers as one.
     */
    @JvmField val errors = MutableLiveData<ApiException>()
    @JvmField val fieldNames = MutableLiveData<List<String>?>()
    private val followStatus = MutableLiveData<FollowStatus>()
    private var followerPageInfo: PageInfo? = null
    private val followerUsers = MutableLiveData<List<UserItem>>()
    private val illustrations = MutableLiveData<List<Illustrate>>()
    private val manageTags = MutableLiveData<ManageTag>()
    private val ownerActivities = MutableLiveData<List<ActivityDetail>?>()
    private var ownerPageInfo: PageInfo? = null
    @JvmField val personalUsers = MutableLiveData<PagedBucket<PersonalCommonUser>>()
    @JvmField val recentContent = MutableLiveData<RecentContent>()
    @JvmField val refreshResult = MutableLiveData<Msg>()
    private val relation = MutableLiveData<Relation>()

    /**
     * Every request in this class goes through this single repository instance, which receives
     * this view model when it is built.
     */
    private val repository = UserViewModel(this)

    private var searchPageInfo: PageInfo? = null
    private val searchUsers = MutableLiveData<List<UserItem>>()
    private val selectTags = MutableLiveData<List<SelectTag>>()
    @JvmField val selectedUser = MutableLiveData<UserItem>()
    private val statusActivities = MutableLiveData<List<ActivityDetail>>()
    private var statusPageInfo: PageInfo? = null
    private val stringResult = MutableLiveData<String>()
    private val submitResult = MutableLiveData<Msg>()
    private val tags = MutableLiveData<List<Tag>>()
    @JvmField val uploadToken = MutableLiveData<QiNiuToken>()
    private val userCommon = MutableLiveData<UserCommon>()
    /**
     * Filled only from the st part of loadActivityUsers replies, so it stays empty until that list
     * has loaded at least once.
     */
    private val userStats = MutableLiveData<St>()
    private var venuePageInfo: PageInfo? = null
    private val venues = MutableLiveData<List<VenueItem>>()
    /**
     * Receives St values from loadStatus, loadStatusFor, removeFollower and blockUser. With
     * overlapping requests, observers end with whichever reply was posted last, not whichever call
     * was made last.
     */
    @JvmField val statusStats = MutableLiveData<St>()
    /**
     * The same object as submitResult, not a copy. updateProfile, saveTags and updateIntroduction
     * all post into this one stream, so a Msg does not say which call produced it.
     */
    @JvmField val updateResult = submitResult
    @JvmField val recommendUsers = MutableLiveData<List<UserItem>>()
    @JvmField var recommendPageInfo: PageInfo? = null

    fun getUserCommon(): MutableLiveData<UserCommon> {
        return userCommon
    }

    fun getUpdateResult(): MutableLiveData<Msg> {
        return updateResult
    }

    /**
     * Returns at once with nothing marked as pending. The Relation arrives later through relation,
     * and a failure through errors. Calling it twice for different users leaves the later-posted
     * reply in relation.
     */
    fun loadRelation(userId: String) {
        repository.getUserRelation(userId, object : ErrorCallback<Relation> {
            override fun onSuccess(data: Relation) {
                relation.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun getRecentContent(): MutableLiveData<RecentContent> {
        return recentContent
    }

    fun loadRecentContent(userId: String) {
        // The callback type allows null and the value is posted unchanged, so recentContent
        // observers may receive null even though the LiveData type does not show it.
        repository.getRecentContent(userId, object : ErrorCallback<RecentContent?> {
            override fun onSuccess(data: RecentContent?) {
                recentContent.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun getStatusActivities(): MutableLiveData<List<ActivityDetail>> {
        return statusActivities
    }

    fun getRelation(): MutableLiveData<Relation> {
        return relation
    }

    fun loadStatus(userId: String) {
        repository.getUserSummary(userId, object : ErrorCallback<St> {
            override fun onSuccess(data: St) {
                statusStats.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    /**
     * loadFollowStatus, followUser and unfollowUser all post to followStatus. The screen sees the
     * state from the last reply posted, which is what a follow button reflects after toggling.
     */
    fun loadFollowStatus(userId: String) {
        repository.getFollowStatus(userId, object : ErrorCallback<FollowStatus?> {
            override fun onSuccess(data: FollowStatus?) {
                followStatus.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun followUser(userId: String) {
        repository.followUser(userId, object : ErrorCallback<FollowStatus?> {
            override fun onSuccess(data: FollowStatus?) {
                followStatus.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    /**
     * Paging trace: the first call with loadMore=false sends a null cursor, and the reply's
     * pageInfo P1 is stored. A later call with loadMore=true sends P1, and its reply stores P2.
     * Each call with loadMore=false starts over from a null cursor.
     */
    fun loadStatusActivities(
        loadMore: Boolean,
        activityStatus: String,
        userId: String
    ) {
        // Clearing the cursor here is what makes a refresh start over. Without it, a refresh would
        // continue from the last page fetched.
        if (!loadMore) {
            statusPageInfo = null
        }

        // The cursor advances only in onSuccess. A loadMore issued before the previous reply
        // arrives sends the same cursor again, and after an error a loadMore repeats the failed
        // page.
        repository.getUserActivitiesByStatus(
            statusPageInfo,
            activityStatus,
            userId,
            object : ErrorCallback<PagedBucket<ActivityDetail>> {
                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // Posts only this page's items and replaces the previous value. Adding them to
                    // what is already shown is left to the observer.
                    statusActivities.postValue(data.items)
                    // Set after postValue, yet observers still see the new cursor: postValue
                    // delivers on the main thread after this callback has returned.
                    statusPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    /**
     * All 17 arguments default to null and are passed to the repository in this exact order.
     * Kotlin callers normally use named arguments to send only the fields that changed. The result
     * goes to submitResult, which is shared with saveTags and updateIntroduction.
     */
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
            object : ErrorCallback<Msg> {
                override fun onSuccess(data: Msg) {
                    submitResult.postValue(data)
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    /**
     * Sends the whole given list in one request. A success Msg lands in submitResult, the same
     * stream that updateProfile feeds.
     */
    fun saveTags(
        tags: List<Tag>
    ) {
        repository.submitTags(
            tags,
            object : ErrorCallback<Msg> {
                override fun onSuccess(data: Msg) {
                    submitResult.postValue(data)
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    fun loadManageTags() {
        repository.getManageTags(object : ErrorCallback<ManageTag> {
            override fun onSuccess(data: ManageTag) {
                manageTags.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }


    fun getFollowStatus(): MutableLiveData<FollowStatus> {
        return followStatus
    }

    fun getUserStats(): MutableLiveData<St> {
        return userStats
    }

    fun getFollowers(): MutableLiveData<List<UserItem>> {
        return followerUsers
    }

    fun getErrors(): MutableLiveData<ApiException> {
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

    fun getIllustrations(): MutableLiveData<List<Illustrate>> {
        return illustrations
    }


    /**
     * Not paged: each reply posts the full list and replaces whatever illustrations held before.
     */
    fun loadIllustrations(userId: String) {

        repository.getUserIllustrations(
            userId,
            object : ErrorCallback<List<Illustrate>> {
                override fun onSuccess(data: List<Illustrate>) {
                    illustrations.postValue(data)
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            })
    }

    fun loadUserCommon(userId: String) {
        repository.getUserInfo(
            userId,
            object : ErrorCallback<UserCommon> {
                override fun onSuccess(data: UserCommon) {
                    userCommon.postValue(data)
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }


    fun getFieldNames(): MutableLiveData<List<String>?> {
        return fieldNames
    }

    /**
     * Both the callback and the LiveData allow a null list, and null is passed through unchanged,
     * so observers must handle it.
     */
    fun loadFieldNames(fieldType: String) {
        repository.getFieldOptions(fieldType, object : ErrorCallback<List<String>?> {
            override fun onSuccess(data: List<String>?) {
                fieldNames.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun getRecommendUsers(): MutableLiveData<List<UserItem>> {
        return recommendUsers
    }

    /**
     * These setters let callers reset a cursor (null restarts the list) or restore a saved one
     * before calling the matching load method with loadMore=true.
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

    fun getSearchUsers(): MutableLiveData<List<UserItem>> {
        return searchUsers
    }

    fun getActivityUsers(): MutableLiveData<List<UserItem>> {
        return activityUsers
    }

    fun getContentUsers(): MutableLiveData<List<UserItem>> {
        return contentUsers
    }

    fun getVenues(): MutableLiveData<List<VenueItem>> {
        return venues
    }

    /**
     * The keyword is not stored. With loadMore=true, the caller must pass the same keyword as
     * before, because searchPageInfo belongs to the earlier query.
     */
    fun searchUsers(
        loadMore: Boolean, keyword: String
    ) {
        if (!loadMore) {
            searchPageInfo = null
        }

        repository.searchUsers(
            searchPageInfo,
            keyword, object : ErrorCallback<PagedBucket<UserItem>> {
                override fun onSuccess(data: PagedBucket<UserItem>) {
                    searchUsers.postValue(data.items)
                    searchPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    /**
     * isPreview and activityId are passed through unchanged. As in the other paged loads, the
     * cursor is reset only when loadMore is false.
     */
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
            object : ErrorCallback<PagedBucket<UserItem>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    // The reply's st is posted to userStats, the only place that LiveData is
                    // filled, alongside the page of users.
                    userStats.postValue(data.st)
                    activityUsers.postValue(data.items)
                    // Goes through the setter but has the same effect as a direct assignment.
                    // Because of postValue, observers of activityUsers run after the cursor is
                    // already updated.
                    setActivityPageInfo(data.pageInfo)
                }
            })
    }

    fun loadContentUsers(
        loadMore: Boolean, contentId: String, contentType: String
    ) {
        // The cursor is not tied to contentId or contentType. Switching content requires
        // loadMore=false, or the old cursor is sent with the new ids.
        if (!loadMore) {
            contentPageInfo = null
        }
        repository.getContentUsers(
            contentPageInfo,
            contentId, contentType, object : ErrorCallback<PagedBucket<UserItem>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    // The cursor is set before the items are posted. Either order gives the same
                    // result for observers, since postValue delivers later on the main thread.
                    setContentPageInfo(data.pageInfo)
                    contentUsers.postValue(data.items)
                }
            }
        )
    }

    fun loadVenues(
        loadMore: Boolean, userId: String
    ) {
        // Resets venuePageInfo for a fresh first page. With loadMore=true, the stored cursor from
        // the last successful reply is sent.
        if (!loadMore) {
            venuePageInfo = null
        }
        repository.getUserVenues(
            venuePageInfo,
            userId, object : ErrorCallback<PagedBucket<VenueItem>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<VenueItem>) {
                    venues.postValue(data.items)
                    setVenuePageInfo(data.pageInfo)
                }
            }
        )
    }

    fun loadFollowers(
        loadMore: Boolean, userId: String
    ) {
        // Same cursor rules as the other paged loads. Results go to followerUsers, read through
        // getFollowers.
        if (!loadMore) {
            followerPageInfo = null
        }
        repository.getUserFriends(
            followerPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<UserItem>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    followerUsers.postValue(data.items)
                    setFollowerPageInfo(data.pageInfo)
                }
            }
        )
    }

    fun loadRecommendUsers(
        loadMore: Boolean, userId: String
    ) {
        // recommendPageInfo is also a public @JvmField, so Java code that writes it directly
        // changes where the next loadMore call continues.
        if (!loadMore) {
            recommendPageInfo = null
        }
        repository.getUserFollowers(
            recommendPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<UserItem>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<UserItem>) {
                    setRecommendPageInfo(data.pageInfo)
                    recommendUsers.postValue(data.items)
                }
            }
        )
    }

    fun updateIntroduction(title: String, introduction: String) {
        repository.updateProfileText(
            title, introduction,
            object : ErrorCallback<Msg> {
                override fun onSuccess(data: Msg) {
                    // updateResult is submitResult itself, so both getters see introduction edits.
                    updateResult.postValue(data)
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    /**
     * Also posts to statusStats, so whichever of this and loadStatus replies last decides what
     * observers see.
     */
    fun loadStatusFor(userId: String) {
        repository.getUserCounts(userId, object : ErrorCallback<St> {
            override fun onSuccess(data: St) {
                statusStats.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    /**
     * Because quietly has a default but userId does not, a Kotlin caller using the default must
     * name the argument, e.g. loadUserItem(userId = id).
     */
    fun loadUserItem(quietly: Boolean = true, userId: String) {
        repository.getUserItem(quietly, userId, object : ErrorCallback<UserItem> {
            override fun onSuccess(data: UserItem) {
                selectedUser.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun unfollowUser(userId: String) {
        repository.unfollowUser(userId, object : ErrorCallback<FollowStatus> {
            override fun onSuccess(data: FollowStatus) {
                followStatus.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun getStatusStats(): MutableLiveData<St> {
        return statusStats
    }

    fun getSubmitResult(): MutableLiveData<Msg> {
        return submitResult
    }

    fun loadSelectTags() {
        repository.getSelectTags(object : ErrorCallback<PagedBucket<SelectTag>> {
            override fun onSuccess(data: PagedBucket<SelectTag>) {
                // Only the items are kept and the bucket's pageInfo is dropped. There is no
                // cursor, so every call loads the same first set.
                selectTags.postValue(data.items)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun getSelectedUser(): MutableLiveData<UserItem> {
        return selectedUser
    }

    fun removeFollower(userId: String) {
        repository.getUserStat(userId, object : ErrorCallback<St> {
            override fun onSuccess(data: St) {
                statusStats.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun blockUser(userId: String) {
        repository.getUserStats(userId, object : ErrorCallback<St> {
            override fun onSuccess(data: St) {
                statusStats.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun getManageTags(): MutableLiveData<ManageTag> {
        return manageTags
    }

    fun loadOwnerActivities(loadMore: Boolean, userId: String) {
        // Cursor rules match the other paged loads. ownerPageInfo can also be read and set from
        // outside through getOwnerPageInfo and setOwnerPageInfo.
        if (!loadMore) {
            ownerPageInfo = null
        }
        repository.getUserActivities(
            ownerPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<ActivityDetail>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    ownerActivities.postValue(data.items)
                    ownerPageInfo = data.pageInfo
                }

            }
        )
    }

    fun getOwnerPageInfo(): PageInfo? {
        return ownerPageInfo
    }

    /**
     * Both type and id are passed through as given. Replies for different ids all land in
     * stringResult, so an observer cannot match a string to its request when calls overlap.
     */
    fun loadStringById(type: Int, id: String) {
        repository.getTagValue(type, id, object : ErrorCallback<String> {
            override fun onSuccess(data: String) {
                stringResult.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }
        })
    }

    fun getORefreshResult(): MutableLiveData<Msg> {
        return refreshResult
    }

    /**
     * The Msg reply is posted to refreshResult, which is read through getORefreshResult or the
     * public field.
     */
    fun loadRefreshResult() {
        repository.checkHasBoundWx(object : ErrorCallback<Msg> {
            override fun onSuccess(data: Msg) {
                refreshResult.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun getPersonalUsers(): MutableLiveData<PagedBucket<PersonalCommonUser>> {
        return personalUsers
    }

    fun setOwnerPageInfo(pageInfo: PageInfo?) {
        ownerPageInfo = pageInfo
    }

    fun getStringResult(): MutableLiveData<String> {
        return stringResult
    }

    fun setArtistPageInfo(pageInfo: PageInfo?) {
        artistPageInfo = pageInfo
    }

    fun setBrandPageInfo(pageInfo: PageInfo?) {
        brandPageInfo = pageInfo
    }

    fun getUploadToken(): MutableLiveData<QiNiuToken> {
        return uploadToken
    }

    /**
     * The callback type allows null, and a null token is posted as is to uploadToken.
     */
    fun loadUploadToken() {
        repository.getUploadToken(object : ErrorCallback<QiNiuToken?> {
            override fun onSuccess(data: QiNiuToken?) {
                uploadToken.postValue(data)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun getTags(): MutableLiveData<List<Tag>> {
        return tags
    }

    /**
     * includeUserTag is passed unchanged to the repository. Each reply replaces the whole tags
     * list; there is no paging.
     */
    fun loadTags(includeUserTag: Int) {
        repository.getTagsByType(includeUserTag, object : ErrorCallback<List<Tag>> {
            override fun onSuccess(data: List<Tag>) {
                tags.postValue(data as MutableList<Tag>)
            }

            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

        })
    }

    fun getSelectTags(): MutableLiveData<List<SelectTag>> {
        return selectTags
    }

    fun getOwnerActivities(): MutableLiveData<List<ActivityDetail>?> {
        return ownerActivities
    }

    fun getArtistPageInfo(): PageInfo? {
        return artistPageInfo
    }

    /**
     * artistProfiles is typed as a nullable list, and observers receive whatever items the reply
     * carries.
     */
    fun loadArtistProfiles(
        loadMore: Boolean, userId: String
    ) {
        if (!loadMore) {
            artistPageInfo = null
        }

        repository.getArtistProfiles(
            artistPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<ArtistProfile>> {
                override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                    artistProfiles.postValue(data.items)
                    artistPageInfo = data.pageInfo
                }

                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }
            }
        )
    }

    fun getArtistProfiles(): MutableLiveData<List<ArtistProfile>?> {
        return artistProfiles
    }

    fun loadBrands(
        loadMore: Boolean, userId: String
    ) {
        // A fresh load clears brandPageInfo. A successful reply stores the new cursor through
        // setBrandPageInfo, and an error leaves it unchanged.
        if (!loadMore) {
            brandPageInfo = null
        }
        repository.getBrandProfiles(
            brandPageInfo,
            userId, object : ErrorCallback<PagedBucket<BrandProfile>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<BrandProfile>) {
                    brands.postValue(data.items)
                    setBrandPageInfo(data.pageInfo)
                }
            }
        )
    }

    fun getBrandPageInfo(): PageInfo? {
        return brandPageInfo
    }

    fun getBrands(): MutableLiveData<List<BrandProfile>> {
        return brands
    }

    fun loadPersonalUsers(
        pageInfo: PageInfo?
    ) {
        // Unlike the other paged loads, no cursor is kept here. The caller supplies pageInfo every
        // time and keeps the one that comes with the reply.
        repository.getPersonalUsers(
            pageInfo,
            object : ErrorCallback<PagedBucket<PersonalCommonUser>> {
                override fun onError(exception: ApiException) {
                    errors.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<PersonalCommonUser>) {
                    // Posts the whole bucket, not just its items, so the observer can read the
                    // pageInfo it must pass to the next call.
                    personalUsers.postValue(data)
                }

            })
    }

    /**
     * The success result is only written to the log and nothing is posted to a LiveData. Observers
     * see only failures, through errors.
     */
    fun loadActions(){
        repository.getActions(object : ErrorCallback<ArrayList<Action>> {
            override fun onError(exception: ApiException) {
                errors.postValue(exception)
            }

            override fun onSuccess(data: ArrayList<Action>) {
                Logger.d(data)
            }
        })
    }
}
