/*
 * Declares the app's HTTP API as a Retrofit interface. Each method pairs an HTTP verb and a
 * relative path with how its arguments are encoded and the type the response is read into. Most
 * calls send a caller-built RequestBody or @Query values and get back an RxJava Observable of
 * DataWrapper around the payload, so one envelope shape is unwrapped almost everywhere; a few
 * return raw String text or a ResponseBody instead. Paths sit under several prefixes (simulv2,
 * simulconfig, simulorder, simulcoupon, adapi, link) and all resolve against the base URL of the
 * Retrofit instance that builds this interface. No state is kept here: each network request is
 * made when the returned Observable is subscribed, not when the method is called.
 */
package app.network

import com.fenlatro.simul.model.Action
import com.fenlatro.simul.model.SaleStDetail
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ActivityItem
import com.fenlatro.simul.model.AppConfig
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.model.BoxOfficeInfo
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.CheckInActivity
import com.fenlatro.simul.model.CityBucket
import com.fenlatro.simul.model.CommentItem
import com.fenlatro.simul.model.ContributeCategoryData
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.CouponEntity
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.CsContact
import com.fenlatro.simul.model.DataWrapper
import com.fenlatro.simul.model.ExploreArtistItem
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.FollowStatus
import com.fenlatro.simul.model.GravityInfo
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.GroupMember
import com.fenlatro.simul.model.HashTagCategoryItem
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.Illustrate
import com.fenlatro.simul.model.IndexActivityIntro
import com.fenlatro.simul.model.InitParam
import com.fenlatro.simul.model.InviteBucket
import com.fenlatro.simul.model.InviteDetail
import com.fenlatro.simul.model.InviteResult
import com.fenlatro.simul.model.Link
import com.fenlatro.simul.model.LoginData
import com.fenlatro.simul.model.ManageTag
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.Member
import com.fenlatro.simul.model.Memory
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.MsgTag
import com.fenlatro.simul.model.NavigationSuite
import com.fenlatro.simul.model.NoticeData
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.OrderPrice
import com.fenlatro.simul.model.OrderQuery
import com.fenlatro.simul.model.OrderTickets
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.Partner
import com.fenlatro.simul.model.Payee
import com.fenlatro.simul.model.PersonalCommonUser
import com.fenlatro.simul.model.PrivateInfo
import com.fenlatro.simul.model.PublishConfigParam
import com.fenlatro.simul.model.QiNiuToken
import com.fenlatro.simul.model.UserProfileMsg
import com.fenlatro.simul.model.QrCode
import com.fenlatro.simul.model.RYToken
import com.fenlatro.simul.model.RecentContent
import com.fenlatro.simul.model.Relation
import com.fenlatro.simul.model.ReplyItem
import com.fenlatro.simul.model.SceneItem
import com.fenlatro.simul.model.SelectTag
import com.fenlatro.simul.model.Sign
import com.fenlatro.simul.model.ZenvanexVersionInfo
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.StEntity
import com.fenlatro.simul.model.SuggestResult
import com.fenlatro.simul.model.SupportInfo
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.TicketCheckInfo
import com.fenlatro.simul.model.TicketData
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.model.Transfer
import com.fenlatro.simul.model.UserBoxOfficeItem
import com.fenlatro.simul.model.UserCommon
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.model.VenueProfile
import com.fenlatro.simul.model.VersionInfo
import com.fenlatro.simul.model.WalletInfo
import com.fenlatro.simul.model.WithdrawConfig
import com.fenlatro.simul.model.WxPayParam
import com.fenlatro.simul.model.TemplateView
import com.fenlatro.simul.model.UserProfile
import com.fenlatro.simul.model.ExpActivity
import com.fenlatro.simul.model.GParam

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit creates the implementation from these annotations at runtime, so every method needs
 * exactly one HTTP verb annotation and parameters that are each annotated. Paths have no leading
 * slash, so they are appended to the base URL's own path rather than replacing it. Two methods may
 * share a path, as several do below, because each method is resolved on its own.
 */
interface ApiService {

    /**
     * The RequestBody is sent unchanged, so the caller chooses its media type and encoding. The
     * LoginData answer is the same type returned by registUser, loginWithBusiness, bindWx and
     * bindPhone, so one handler type covers all of these login results.
     */
    @POST("simulv2/authorize")
    fun authorize(@Body requestBody: RequestBody): Observable<DataWrapper<LoginData>>

    /**
     * accessToken is a nullable query value: when it is null Retrofit leaves the key out of the
     * URL entirely, and only the body is sent.
     */
    @POST("simulv2/regist")
    fun registUser(
        @Body requestBody: RequestBody,
        @Query("accessToken") accessToken: String?
    ): Observable<DataWrapper<LoginData>>

    @POST("simulv2/blogin")
    fun loginWithBusiness(@Body params: RequestBody): Observable<DataWrapper<LoginData>>

    /**
     * Binding answers with LoginData rather than Msg, the same payload type authorize returns, so
     * a caller can take the refreshed login result straight from this response.
     */
    @POST("simulv2/regist/bindWx")
    fun bindWx(@Body params: RequestBody): Observable<DataWrapper<LoginData>>

    @POST("simulv2/regist/bindPhone")
    fun bindPhone(@Body params: RequestBody): Observable<DataWrapper<LoginData>>

    /**
     * Nothing here names an account, so which user is checked depends on what the shared HTTP
     * client attaches to every request; the same holds for logout, cancelAccount and the other
     * parameterless calls.
     */
    @GET("simulv2/regist/checkHasBindWx")
    fun checkHasBoundWx(): Observable<DataWrapper<Msg>>

    @GET("simulv2/regist/checkAction")
    fun getCheckActions(): Observable<DataWrapper<ArrayList<Action>>>

    /**
     * All three values are required non-null Strings and Retrofit URL-encodes each one; the Kotlin
     * parameter mobile travels under the query key phone.
     */
    @GET("simulv2/common/verifyCode")
    fun getVerifyCode(
        @Query("areaCode") areaCode: String,
        @Query("phone") mobile: String,
        @Query("type") type: String
    ): Observable<DataWrapper<Msg>>

    @GET("simulv2/logout")
    fun logout(): Observable<DataWrapper<Msg>>

    /**
     * Cancelling the account is a plain GET with no arguments, like logout, so it carries no
     * confirmation data of its own.
     */
    @GET("simulv2/cancelAccount")
    fun cancelAccount(): Observable<DataWrapper<Msg>>

    @GET("simulv2/notice/general")
    fun getGeneralNotices(): Observable<DataWrapper<NoticeData>>

    /**
     * A PUT with no body: the notice id travels in the query string. markAllNoticesRead below uses
     * the same verb with no id at all.
     */
    @PUT("simulv2/notice/read")
    fun markNoticeRead(@Query("id") id: String): Observable<DataWrapper<Msg>>

    @POST("simulv2/notice/all/view")
    fun listAllNotices(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<NoticeItem>>>

    @PUT("simulv2/notice/readAll")
    fun markAllNoticesRead(): Observable<DataWrapper<Msg>>

    @GET("simulv2/qiniu/token")
    fun getQiniuToken(): Observable<DataWrapper<QiNiuToken>>

    @GET("simulv2/ry/token")
    fun getRyToken(): Observable<DataWrapper<RYToken>>

    @POST("simulv2/jpush/regist")
    fun registJPush(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Each search endpoint takes its query in the body and differs only in path and item type.
     * searchActivityItems and searchActivities both search activities, but from different paths
     * and into different types (ActivityItem versus ActivityDetail).
     */
    @POST("simulv2/search/artist")
    fun searchArtists(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ArtistProfile>>>

    @POST("simulv2/search/brand")
    fun searchBrands(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<BrandProfile>>>

    @POST("simulv2/search/venue")
    fun searchVenues(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<VenueItem>>>

    @POST("simulv2/search/activity")
    fun searchActivityItems(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityItem>>>

    @POST("simulv2/search/user")
    fun searchUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    @POST("simulv2/activity/search/v25")
    fun searchActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/hashtag/search")
    fun searchHashTags(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<HashTagItem>>>

    /**
     * Returns a PagedBucket although no page arguments are sent, so only what the server returns
     * by default can be fetched through this call.
     */
    @GET("simulv2/hashtag/category/all")
    fun listHashTagCategories(): Observable<DataWrapper<PagedBucket<HashTagCategoryItem>>>

    /**
     * Every moment listing from here to listHashTagMoments reads PagedBucket<Moment>, so results
     * from any of them share one item type; they differ only in path and in what the body filters
     * on.
     */
    @POST("simulv2/moment/feed/mix")
    fun listMixedMomentFeed(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/user")
    fun listUserMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/aboutEntity/feeling")
    fun listEntityFeelingMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/activity/feeling")
    fun listActivityFeelingMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/user/feeling")
    fun listUserFeelingMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/simul")
    fun listSimulMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    @POST("simulv2/moment/list/hashtag")
    fun listHashTagMoments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Moment>>>

    /**
     * A single moment is fetched by POST with the request details in the body, not by a GET query
     * as getUser or getActivityInfo do.
     */
    @POST("simulv2/moment/get")
    fun getMoment(@Body params: RequestBody): Observable<DataWrapper<Moment>>

    /**
     * Creating a feeling answers with a Moment, the same type the feeds return, so the new entry
     * has the shape of an item in a loaded list.
     */
    @POST("simulv2/feeling")
    fun createFeeling(@Body params: RequestBody): Observable<DataWrapper<Moment>>

    /**
     * Both ids are required and travel as query values, because this DELETE has no body parameter.
     */
    @DELETE("simulv2/feeling")
    fun deleteFeeling(
        @Query("feelingId") feelingId: String,
        @Query("activityId") activityId: String
    ): Observable<DataWrapper<Msg>>

    /**
     * contentType and contentId together name what is removed, and both are required; createSimul
     * below posts to the same path with a body instead.
     */
    @DELETE("simulv2/simul")
    fun deleteSimul(
        @Query("contentType") contentType: String,
        @Query("contentId") contentId: String
    ): Observable<DataWrapper<Msg>>

    @POST("simulv2/simul")
    fun createSimul(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @DELETE("simulv2/post")
    fun deletePost(@Query("postId") postId: String): Observable<DataWrapper<Msg>>

    /**
     * The Kotlin parameter version travels under the query key g.
     */
    @GET("simulv2/g")
    fun getNavigationSuite(@Query("g") version: String): Observable<DataWrapper<NavigationSuite>>

    @GET("simulv2/user")
    fun getUser(@Query("userId") userId: String): Observable<DataWrapper<UserItem>>

    @POST("simulv2/personal/profile")
    fun updatePersonalProfile(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Same request as updatePersonalProfile, with the answer read as the updated user.
     */
    @POST("simulv2/personal/profile")
    fun updateProfileForUser(@Body params: RequestBody): Observable<DataWrapper<UserProfileMsg>>

    @POST("simulv2/personal/tags")
    fun updatePersonalTags(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulv2/personal/commonUsers")
    fun listCommonUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<PersonalCommonUser>>>

    /**
     * Like the other personal updates, this answers only with a Msg, so the caller has to refetch
     * if it needs the stored result.
     */
    @POST("simulv2/personal/barea")
    fun updateBarea(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @GET("simulv2/grow/gravity")
    fun getGravityInfo(@Query("userId") userId: String): Observable<DataWrapper<GravityInfo>>

    /**
     * The value travels under the query key targetUserid, spelled as written there, not under the
     * Kotlin parameter name.
     */
    @GET("simulv2/grow/rules/support")
    fun getSupportRules(@Query("targetUserid") targetUserId: String): Observable<DataWrapper<SupportInfo>>

    @GET("simulv2/grow/rules/contribute")
    fun getContributeRules(): Observable<DataWrapper<ContributeCategoryData>>

    /**
     * Contributors come back paged, while the rules for them come from getContributeRules as a
     * single ContributeCategoryData.
     */
    @POST("simulv2/grow/contribute")
    fun listContributeUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ContributeUser>>>

    /**
     * The Int is sent as its decimal text. The answer is a plain List rather than a PagedBucket,
     * so every tag arrives in one response.
     */
    @GET("simulv2/tag/all")
    fun listAllTags(@Query("includeUserTag") includeUserTag: Int): Observable<DataWrapper<List<Tag>>>

    @GET("simulv2/tag/feelings")
    fun listTagFeelings(@Query("tagId") tagId: String): Observable<DataWrapper<List<Feeling>>>

    @GET("simulv2/tag/index")
    fun listTagIndex(): Observable<DataWrapper<PagedBucket<SelectTag>>>

    @GET("simulv2/tag/manage")
    fun getManageTags(): Observable<DataWrapper<ManageTag>>

    @GET("simulv2/st/activity")
    fun getActivityStEntity(@Query("activityId") activityId: String): Observable<DataWrapper<StEntity>>

    /**
     * A POST that only reads: the body selects which constants to return, and the answer is a bare
     * list of strings.
     */
    @POST("simulv2/personal/profile/constant")
    fun getProfileConstants(@Body params: RequestBody): Observable<DataWrapper<List<String>>>

    @GET
    fun downloadFile(@Url fileUrl: String): Observable<ResponseBody>

    /**
     * Posts to the same path as submitActivity but reads only a Msg, dropping the title and text
     * that submitActivity exposes.
     */
    @POST("simulv2/suggest/activity")
    fun suggestActivity(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * The activity clue form (link, name, time, image, content); the answer carries the title and
     * text to show.
     */
    @POST("simulv2/suggest/activity")
    fun submitActivity(@Body params: RequestBody): Observable<DataWrapper<SuggestResult>>

    @POST("simulv2/report")
    fun submitReport(@Body params: RequestBody?): Observable<DataWrapper<Msg>>

    @GET("simulv2/cs/settleInContact")
    fun getSettleInContact(): Observable<DataWrapper<CsContact>>

    /**
     * The only call under the link prefix; the answer is a single Link built from the body.
     */
    @POST("link/link")
    fun createLink(@Body requestBody: RequestBody): Observable<DataWrapper<Link>>

    /**
     * The Kotlin parameter version travels under the query key profile.
     */
    @GET("simulconfig/config")
    fun getAppConfig(@Query("profile") version: String): Observable<DataWrapper<AppConfig>>

    /**
     * A POST with a body, unlike checkAppUpdate, which sends nothing and reads a VersionInfo.
     */
    @POST("simulconfig/zenvanex/check")
    fun checkZenvanexVersion(@Body params: RequestBody): Observable<DataWrapper<ZenvanexVersionInfo>>

    @GET("simulconfig/update/check")
    fun checkAppUpdate(): Observable<DataWrapper<VersionInfo>>

    /**
     * The artist, brand and venue media lists share the body-driven paging pattern and all read
     * PagedBucket<Media>.
     */
    @POST("simulv2/artist/media/list")
    fun listArtistMedia(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Media>>>

    @POST("simulv2/brand/media/list")
    fun listBrandMedia(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Media>>>

    @POST("simulv2/venue/media/list")
    fun listVenueMedia(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Media>>>

    // =======活动=========

    @GET("simulv2/activity/info")
    fun getActivityInfo(@Query("activityId") activityId: String): Observable<DataWrapper<ActivityDetail>>

    /**
     * Reads into the same ActivityDetail type as getActivityInfo, but from the info/basic path.
     */
    @GET("simulv2/activity/info/basic")
    fun getActivityBasicInfo(@Query("activityId") activityId: String): Observable<DataWrapper<ActivityDetail>>

    /**
     * Returns the body as a String instead of a DataWrapper, so no envelope is unwrapped here and
     * the caller parses the text itself. The same applies to the other detail endpoints that
     * return Observable<String>.
     */
    @GET("simulv2/activity/info/detail")
    fun getActivityInfoDetail(@Query("activityId") activityId: String): Observable<String>

    /**
     * Scene users and venues come back as a plain List of SceneItem, not paged, so one call
     * returns everything the server sends.
     */
    @POST("simulv2/scene/users")
    fun listSceneUsers(@Body params: RequestBody): Observable<DataWrapper<List<SceneItem>>>

    @POST("simulv2/scene/venues")
    fun listSceneVenues(@Body params: RequestBody): Observable<DataWrapper<List<SceneItem>>>

    @POST("simulv2/scene/initParam")
    fun getSceneInitParam(@Body params: RequestBody): Observable<DataWrapper<InitParam>>

    /**
     * Coordinates here are required Strings sent verbatim, whereas listExploreVenues takes
     * nullable Doubles. For example, 31.2 becomes latitude=31.2 in either case, but only the
     * Double form can be left out.
     */
    @GET("simulv2/scene/activities")
    fun getSceneActivities(
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String
    ): Observable<DataWrapper<ArrayList<ActivityDetail>>>

    /**
     * page and size are always sent, while a null latitude or longitude is dropped from the URL.
     * For example, page=1, size=20 and latitude=null gives ?page=1&size=20&longitude=… when
     * longitude is set.
     */
    @GET("simulv2/explore/venue")
    fun listExploreVenues(
        @Query("page") page: Int, @Query("size") size: Int,
        @Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?
    ): Observable<DataWrapper<List<VenueItem>>>

    /**
     * page is nullable: passing null sends no page key at all, leaving the choice of page to the
     * server.
     */
    @GET("simulv2/explore/recentActivities")
    fun listExploreRecentActivities(@Query("page") page: Int?): Observable<DataWrapper<List<ActivityDetail>>>

    /**
     * Venue, brand and artist each have a recentActivities and an endActivities list of the same
     * shape, all reading PagedBucket<ActivityDetail> from a body-driven request.
     */
    @POST("simulv2/venue/recentActivities")
    fun listVenueRecentActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/venue/endActivities")
    fun listVenueEndActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/brand/recentActivities")
    fun listBrandRecentActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/brand/endActivities")
    fun listBrandEndActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/artist/recentActivities")
    fun listArtistRecentActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/artist/endActivities")
    fun listArtistEndActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    /**
     * The path segment is spelled recentParticepate, and it is matched exactly as written.
     */
    @POST("simulv2/activity/recentParticepate")
    fun listRecentParticipatedActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/activity/followedUsers")
    fun listActivityFollowedUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    @POST("simulv2/index/scene/intro")
    fun listSceneIntroUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    /**
     * Reads IndexActivityIntro items rather than ActivityDetail, unlike the other activity
     * listings around it.
     */
    @POST("simulv2/index/activity/intro")
    fun listActivityIntros(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<IndexActivityIntro>>>

    @POST("simulv2/invite/activity/list")
    fun listInviteActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    /**
     * The answer is an InviteBucket, not a PagedBucket, so its fields are specific to that type.
     */
    @POST("simulv2/invite/unread/list")
    fun listUnreadInvites(@Body params: RequestBody): Observable<DataWrapper<InviteBucket>>

    /**
     * Creating an invite answers with an InviteResult, previewInvite and getInviteDetail both read
     * an InviteDetail, and updateInvite answers only with a Msg.
     */
    @POST("simulv2/invite")
    fun createInvite(@Body params: RequestBody): Observable<DataWrapper<InviteResult>>

    @POST("simulv2/invite/detail")
    fun getInviteDetail(@Body params: RequestBody): Observable<DataWrapper<InviteDetail>>

    @POST("simulv2/invite/preview")
    fun previewInvite(@Body params: RequestBody): Observable<DataWrapper<InviteDetail>>

    @POST("simulv2/invite/update")
    fun updateInvite(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulv2/user/common/activities")
    fun listCommonActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/user/paricipateActivities")
    fun listParticipatedActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    /**
     * The config is fetched for one activity id, given as a required query value.
     */
    @GET("simulv2/activity/upLoadAccessConfigVo")
    fun getUploadAccessConfig(@Query("activityId") activityId: String): Observable<DataWrapper<PublishConfigParam>>

    // =======城市=========
    @GET("simulv2/city/all")
    fun getAllCities(): Observable<DataWrapper<CityBucket>>

    //===============场馆==================
    @GET("simulv2/venue")
    fun getVenue(@Query("id") venueId: String): Observable<DataWrapper<VenueProfile>>

    /**
     * Like the other detail endpoints that return Observable<String>, this needs a converter that
     * can turn the body into a String.
     */
    @GET("simulv2/venue/detail")
    fun getVenueDetail(@Query("id") venueId: String): Observable<String>

    /**
     * The venue, brand, artist and user statistic calls all read the same St type, each keyed by
     * its own query name.
     */
    @GET("simulv2/venue/recentActivities/statistic")
    fun getVenueActivityStatistic(@Query("venueId") venueId: String): Observable<DataWrapper<St>>

    //===============用户==================
    @GET("simulv2/user/relation")
    fun getUserRelation(@Query("userId") userId: String): Observable<DataWrapper<Relation>>

    @GET("simulv2/user/common")
    fun getUserCommon(@Query("userId") userId: String): Observable<DataWrapper<UserCommon>>

    /**
     * This and the three statistic calls below differ only in path, and all take the user id under
     * the key userId.
     */
    @GET("simulv2/user/statistic")
    fun getUserStatistic(@Query("userId") userId: String): Observable<DataWrapper<St>>

    @GET("simulv2/user/statistic/follow")
    fun getFollowStatistic(@Query("userId") userId: String): Observable<DataWrapper<St>>

    @GET("simulv2/user/statistic/follow/activity")
    fun getFollowActivityStatistic(@Query("userId") userId: String): Observable<DataWrapper<St>>

    @GET("simulv2/user/statistic/fans")
    fun getFansStatistic(@Query("userId") userId: String): Observable<DataWrapper<St>>

    /**
     * The same FollowStatus type is returned by followUser and unfollowUser, so a follow toggle
     * can refresh from either answer.
     */
    @GET("simulv2/user/followStatus")
    fun getFollowStatus(@Query("userId") userId: String): Observable<DataWrapper<FollowStatus>>

    /**
     * Although named get, this is a paged POST like the list calls around it, with its filters in
     * the body.
     */
    @POST("simulv2/user/followedActivities")
    fun getUserFollowedActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ActivityDetail>>>

    @POST("simulv2/user/fans/artist")
    fun listArtistFans(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ArtistProfile>>>

    @POST("simulv2/user/fans/venue")
    fun listVenueFans(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<VenueItem>>>

    @POST("simulv2/user/fans/user")
    fun getUserFans(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    @POST("simulv2/user/fans/brand")
    fun listBrandFans(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<BrandProfile>>>

    @POST("simulv2/user/follow/artist")
    fun listFollowedArtists(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ArtistProfile>>>

    @POST("simulv2/user/follow/brand")
    fun listFollowedBrands(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<BrandProfile>>>

    @POST("simulv2/user/follow/venue")
    fun listFollowedVenues(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<VenueItem>>>

    @POST("simulv2/user/follow/user")
    fun listFollowedUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    @POST("simulv2/user/list/simul")
    fun listSimulUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserItem>>>

    @POST("simulv2/user/memories")
    fun listMemories(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Memory>>>

    @GET("simulv2/illustrate/fameHall")
    fun getFameHallIllustrates(@Query("userId") userId: String): Observable<DataWrapper<List<Illustrate>>>

    @GET("simulv2/personal/recentContent")
    fun getRecentContent(@Query("userId") userId: String): Observable<DataWrapper<RecentContent>>

    /**
     * Following sends a body by POST, while unfollowing uses DELETE with the id under the query
     * key id; both read FollowStatus.
     */
    @POST("simulv2/follow/user")
    fun followUser(@Body params: RequestBody): Observable<DataWrapper<FollowStatus>>

    @DELETE("simulv2/follow/user")
    fun unfollowUser(@Query("id") userId: String): Observable<DataWrapper<FollowStatus>>

    /**
     * Activity follow and unfollow answer only with Msg, unlike the user variants above that
     * return FollowStatus.
     */
    @POST("simulv2/follow/activity")
    fun followActivity(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @DELETE("simulv2/follow/activity")
    fun unfollowActivity(@Query("id") activityId: String): Observable<DataWrapper<Msg>>

    //===============评论==================
    @POST("simulv2/comment")
    fun createComment(@Body params: RequestBody): Observable<DataWrapper<CommentItem>>

    /**
     * Comments and replies come back paged from body-driven requests, while createComment and
     * createReply answer with the single new item.
     */
    @POST("simulv2/comment/list")
    fun listComments(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<CommentItem>>>

    /**
     * The Kotlin parameter feelingId travels as contentId; together with contentType and the
     * comment id it forms three required query values.
     */
    @DELETE("simulv2/comment")
    fun deleteComment(
        @Query("id") id: String, @Query("contentId") feelingId: String,
        @Query("contentType") contentType: String
    ): Observable<DataWrapper<Msg>>

    @POST("simulv2/reply")
    fun createReply(@Body params: RequestBody): Observable<DataWrapper<ReplyItem>>

    @POST("simulv2/reply/list")
    fun listReplies(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<ReplyItem>>>

    /**
     * The Kotlin parameter id travels under the query key replyId, next to the commentId it
     * belongs to.
     */
    @DELETE("simulv2/reply")
    fun deleteReply(
        @Query("commentId") commentId: String, @Query("replyId") id: String
    ): Observable<DataWrapper<Msg>>

    /**
     * Creating a post answers with a Moment, the type the moment feeds use.
     */
    @POST("simulv2/post")
    fun createPost(@Body requestBody: RequestBody): Observable<DataWrapper<Moment>>

    // =======群组=========

    @GET("simulv2/chat/msgTags")
    fun listMsgTags(@Query("groupId") groupId: String): Observable<DataWrapper<PagedBucket<MsgTag>>>

    /**
     * The chat config calls, stickie and mute, send their settings in the body and answer only
     * with Msg.
     */
    @POST("simulv2/chat/config/stickie")
    fun setChatStickie(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulv2/chat/config/mute")
    fun setChatMute(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Creating a group returns the new GroupInfo, the same type getGroupInfo reads by targetId.
     */
    @POST("simulv2/chat/group")
    fun createGroup(@Body requestBody: RequestBody): Observable<DataWrapper<GroupInfo>>

    @POST("simulv2/chat/group/nickname/update")
    fun updateGroupNickname(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Members read as Member, while the contact list below reads GroupMember; the two types come
     * from different paths.
     */
    @POST("simulv2/chat/group/members")
    fun listGroupMembers(@Body requestBody: RequestBody): Observable<DataWrapper<PagedBucket<Member>>>

    @POST("simulv2/chat/group/members/contactList")
    fun listGroupContacts(@Body requestBody: RequestBody): Observable<DataWrapper<PagedBucket<GroupMember>>>

    @POST("simulv2/chat/group/member/info")
    fun getGroupMemberInfo(@Body requestBody: RequestBody): Observable<DataWrapper<Member>>

    @POST("simulv2/chat/group/members/remove")
    fun removeGroupMembers(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Group invitations come back as NoticeItem, the same item type listAllNotices uses.
     */
    @POST("simulv2/chat/group/invited/list")
    fun listGroupInvitations(@Body requestBody: RequestBody): Observable<DataWrapper<PagedBucket<NoticeItem>>>

    @POST("simulv2/chat/group/invited/deal")
    fun dealGroupInvitation(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulv2/chat/group/join")
    fun joinGroup(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulv2/chat/group/announcement/update")
    fun updateGroupAnnouncement(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * Group and private chat info are GETs keyed by targetId, unlike the body-driven group calls
     * above.
     */
    @GET("simulv2/chat/group/info")
    fun getGroupInfo(@Query("targetId") targetId: String): Observable<DataWrapper<GroupInfo>>

    @GET("simulv2/chat/private/info")
    fun getPrivateChatInfo(@Query("targetId") targetId: String): Observable<DataWrapper<PrivateInfo>>

    @POST("simulv2/chat/private")
    fun createPrivateChat(@Body requestBody: RequestBody): Observable<DataWrapper<Msg>>

    // =======品牌=======

    @GET("simulv2/brand")
    fun getBrandProfile(@Query("id") brandId: String): Observable<DataWrapper<BrandProfile>>


    /**
     * Whatever its Kotlin name, the argument travels under the query key brandId.
     */
    @GET("simulv2/brand/recentActivities/statistic")
    fun getBrandActivityStatistic(@Query("brandId") venueId: String): Observable<DataWrapper<St>>


    @GET("simulv2/brand/detail")
    fun getBrandDetail(@Query("id") id: String): Observable<String>

    /**
     * Brand partners and brand signs share the body-driven paging pattern, reading Partner and
     * Sign items respectively.
     */
    @POST("simulv2/partner/brand/partner")
    fun listBrandPartners(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Partner>>>

    @POST("simulv2/partner/brand/sign")
    fun listBrandSigns(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Sign>>>


    // ============ 广告 ==============

    @POST("adapi/banner/list")
    fun listBanners(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<BannerItem>>>

    // ==============艺人=============<

    @GET("simulv2/artist/detail")
    fun getArtistDetail(@Query("id") artistId: String): Observable<String>


    /**
     * getArtist reads a typed ArtistProfile, while getArtistDetail above returns raw text for the
     * caller to parse.
     */
    @GET("simulv2/artist")
    fun getArtist(@Query("id") artistId: String): Observable<DataWrapper<ArtistProfile>>

    /**
     * Hot artists are fetched with no arguments, so the PagedBucket holds only what the server
     * returns by default.
     */
    @GET("simulv2/artist/hot")
    fun getHotArtists(): Observable<DataWrapper<PagedBucket<ArtistProfile>>>

    @GET("simulv2/artist/recentActivities/statistic")
    fun getArtistActivityStatistic(@Query("artistId") artistId: String): Observable<DataWrapper<St>>


    //===========explore

    @GET("simulv2/explore/tagWithArtists")
    fun listTagWithArtists(): Observable<DataWrapper<PagedBucket<ExploreArtistItem>>>

    // ================订单=============

    @POST("simulorder/order/confirm")
    fun confirmOrder(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /**
     * The price comes from its own call with a body, so it is read separately from createOrder's
     * OrderDetail answer.
     */
    @POST("simulorder/order/price")
    fun getOrderPrice(@Body params: RequestBody): Observable<DataWrapper<OrderPrice>>

    /**
     * Listing and detail both read OrderDetail, the same type createOrder returns.
     */
    @POST("simulorder/order")
    fun createOrder(@Body params: RequestBody): Observable<DataWrapper<OrderDetail>>

    @POST("simulorder/order/list")
    fun listOrders(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<OrderDetail>>>

    @POST("simulorder/order/detail")
    fun getOrderDetail(@Body params: RequestBody): Observable<DataWrapper<OrderDetail>>

    /**
     * An order statistic read by POST, unlike the GET statistic calls in the user, venue, brand
     * and artist sections.
     */
    @POST("simulorder/order/st")
    fun getOrderSt(@Body params: RequestBody): Observable<DataWrapper<St>>


    /**
     * Same path as createWxPayOrder below; this variant reads the payload as a String, and the
     * other as a WxPayParam.
     */
    @POST("simulorder/pay/unifiedorder")
    fun createWxPayOrderString(@Body params: RequestBody): Observable<DataWrapper<String>>

    @POST("simulorder/pay/unifiedorder")
    fun createWxPayOrder(@Body params: RequestBody): Observable<DataWrapper<WxPayParam>>

    /**
     * ts is a nullable query value placed next to the body: each distinct value gives a distinct
     * URL, and null omits the key.
     */
    @POST("simulorder/pay/order/query")
    fun queryPayOrder(@Query("ts") time: Long?, @Body params: RequestBody): Observable<DataWrapper<OrderQuery>>


    // ========== 票券 ==================

    @POST("simulorder/ticket/checkin")
    fun checkInTicket(@Body params: RequestBody): Observable<DataWrapper<TicketCheckInfo>>

    /**
     * Checking in a whole order answers with OrderTickets, while checkInTicket reads a
     * TicketCheckInfo for a single ticket.
     */
    @POST("simulorder/order/checkin")
    fun checkInOrder(@Body params: RequestBody): Observable<DataWrapper<OrderTickets>>

    /**
     * As in queryPayOrder, a null ts leaves the query key out while the body is still sent.
     */
    @POST("simulorder/ticket/list")
    fun listTickets(@Query("ts") time: Long?, @Body params: RequestBody): Observable<DataWrapper<TicketInfo>>

    @POST("simulorder/ticket/sale/detail")
    fun getTicketSaleDetail(@Body params: RequestBody): Observable<DataWrapper<TicketData>>

    /**
     * Sale statistics read a SaleStDetail, not the St type the other statistic calls share.
     */
    @POST("simulorder/sale/statistic")
    fun getSaleStatistic(@Body params: RequestBody): Observable<DataWrapper<SaleStDetail>>

    @POST("simulorder/ticket/data/delivery")
    fun deliverTicketData(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulorder/ticket/activity/list")
    fun listCheckInActivities(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<CheckInActivity>>>

    /**
     * Check-in users come back as UserBoxOfficeItem, while checkout listings and detail use
     * BoxOfficeInfo.
     */
    @POST("simulorder/ticket/checkin/user")
    fun listTicketCheckinUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<UserBoxOfficeItem>>>

    @POST("simulorder/ticket/checkout")
    fun checkoutTicket(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulorder/ticket/checkout/list")
    fun listTicketCheckouts(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<BoxOfficeInfo>>>

    @POST("simulorder/ticket/checkout/detail")
    fun getTicketCheckoutDetail(@Body params: RequestBody): Observable<DataWrapper<BoxOfficeInfo>>

    /**
     * Reads the same St type as the other statistic calls, from the ticket checkout path.
     */
    @POST("simulorder/ticket/checkout/st")
    fun getTicketSt(@Body params: RequestBody): Observable<DataWrapper<St>>


    //=============优惠券===============
    @POST("simulcoupon/coupon/resource/list")
    fun listCouponResources(@Body params: RequestBody): Observable<DataWrapper<CouponEntity>>

    /**
     * The coupon-resource call returns one CouponEntity, while the user's coupons come back paged
     * as CouponItem.
     */
    @POST("simulcoupon/coupon/user/list")
    fun listUserCoupons(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<CouponItem>>>

    /**
     * Every wallet call is a POST with a body, including this read of WalletInfo.
     */
    @POST("simulorder/wallet")
    fun getWallet(@Body params: RequestBody): Observable<DataWrapper<WalletInfo>>

    @POST("simulorder/wallet/transfer/list")
    fun listTransfers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Transfer>>>

    /**
     * Withdrawing answers only with Msg, while prepareWithdraw reads a WithdrawConfig from its own
     * path.
     */
    @POST("simulorder/wallet/withdraw")
    fun withdrawWallet(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    @POST("simulorder/wallet/payee/list")
    fun listPayees(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<Payee>>>

    /**
     * The WithdrawConfig comes from a separate POST with its own body, apart from withdrawWallet.
     */
    @POST("simulorder/wallet/withdraw/prepare")
    fun prepareWithdraw(@Body params: RequestBody): Observable<DataWrapper<WithdrawConfig>>


    /**
     * The body decides what the code encodes, and the answer is read as a QrCode.
     */
    @POST("simulv2/qrcode/generate")
    fun generateQrCode(@Body params: RequestBody): Observable<DataWrapper<QrCode>>

    /** 记录浏览、分享等操作（ShareApi.reportShare） */
    @POST("simulv2/st/share")
    fun reportShare(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /** 用户资料（关于页、相册页）：与 getUser 同一接口，按 UserProfile 读取 */
    @GET("simulv2/user")
    fun getUserProfile(@Query("userId") userId: String): Observable<DataWrapper<UserProfile>>

    /** 用户的封面相册 */
    @GET("simulv2/user/album")
    fun getUserAlbum(@Query("userId") userId: String): Observable<DataWrapper<List<Media>>>

    /** 保存封面相册：keys 为以逗号分隔的七牛 key，空串清空相册 */
    @POST("simulv2/user/album/save")
    fun saveUserAlbum(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /** biu 一个用户：count 为今天对 TA 的累计次数 */
    @POST("simulv2/user/biu")
    fun biuUser(@Body params: RequestBody): Observable<DataWrapper<Msg>>

    /** biu 过我的人 */
    @POST("simulv2/user/biu/list")
    fun listBiuUsers(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<TemplateView>>>

    /** 用户的勋章，st.totalMedalCount 为勋章总数 */
    @POST("simulv2/user/medal/list")
    fun listUserMedals(@Body params: RequestBody): Observable<DataWrapper<PagedBucket<TemplateView>>>

    /** 最近内容，按场景（如名片 USERCARD）取模板 */
    @GET("simulv2/personal/recentContent")
    fun getRecentContent(@Query("userId") userId: String, @Query("scene") scene: String): Observable<DataWrapper<RecentContent>>

    /** 用户去过的现场：次数与封面 */
    @GET("simulv2/user/expActivity")
    fun getExpActivity(@Query("userId") userId: String): Observable<DataWrapper<ExpActivity>>

    /** 分享参数 g：名片二维码指向的页面 */
    @POST("simulv2/g/param")
    fun getGParam(@Body params: RequestBody): Observable<DataWrapper<GParam>>
}
