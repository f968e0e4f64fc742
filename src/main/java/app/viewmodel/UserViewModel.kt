/*
 * Holds LiveData for one user's screens and fills it from the user repository and a moment
 * repository. Most single-shot loads go through into(), which posts success to the given LiveData
 * and failure to the shared error. The album strip is the exception: its failures go to
 * mediaErrorData. The paged loads (medals and moment images) keep a PageInfo cursor, which a
 * non-loadMore call resets and each success replaces. Those paged loads set values directly, so
 * their callbacks have to run on the main thread. Several accessors return the same LiveData under
 * different names.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.JsonMedia
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ExpActivity
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.Moment
import app.repository.MomentRepository
import com.fenlatro.simul.model.RecentContent
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.QiNiuToken
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.TemplateView
import com.fenlatro.simul.model.UserProfile
import com.fenlatro.simul.model.UserProfileMsg
import okhttp3.RequestBody.Companion.toRequestBody
import app.repository.UserViewModel as UserRepository

/**
 * The user view model: the upload token, the signal options and the profile update whose answer
 * carries the updated user (profile fill); a user's profile, cover album and medals (about,
 * album, cover and medal screens).
 */
class UserViewModel : EventViewModel() {

    /**
     * The repository is handed this view model when it is built.
     */
    private val repository = UserRepository(this)
    /** Named "error" on the JVM too: getError() below is the profile-fill screens' accessor. */
    @get:JvmName("error")
    val error = MutableLiveData<ApiException>()
    private val profileMsg = MutableLiveData<UserProfileMsg>()
    private val userProfile = MutableLiveData<UserProfile>()
    private val qiNiuToken = MutableLiveData<QiNiuToken>()
    private val signals = MutableLiveData<List<String>>()

    fun errorLiveData() = error
    fun getError() = error
    fun profileMsgLiveData() = profileMsg
    fun getUpdateProfileResult() = profileMsg
    fun userProfileLiveData() = userProfile
    fun qiNiuTokenLiveData() = qiNiuToken
    fun getSignalList() = signals

    val profileData = MutableLiveData<UserProfile>()
    val profileLiveData get() = profileData
    val errorLiveData get() = error
    val mediaData = MutableLiveData<List<Media>>()
    val mediaErrorData = MutableLiveData<ApiException>()
    private val album = MutableLiveData<List<Media>>()
    private val saveResult = MutableLiveData<Msg>()
    val medals = MutableLiveData<List<TemplateView>>()
    val medalStats = MutableLiveData<St>()
    /** The medal list's cursor: the last page's pageInfo, null before the first page. */
    var pageInfo: PageInfo? = null

    fun albumData() = album
    fun saveResultData() = saveResult
    fun tokenData() = qiNiuToken
    fun errorData() = error
    fun getUserProfileData() = profileData
    fun getErrorData() = error

    private val recentContent = MutableLiveData<RecentContent>()
    private val expActivity = MutableLiveData<ExpActivity>()

    fun getRecentContentLiveData() = recentContent
    fun getExpActivityLiveData() = expActivity

    /**
     * The scene string is passed through unchanged, and the result lands in recentContent through
     * into().
     */
    fun loadRecentContent(userId: String, scene: String) = repository.getRecentContent(userId, scene, into(recentContent))

    private val momentMedias = MutableLiveData<List<Media>>()
    private var momentPage: PageInfo? = null
    private val momentRepository = MomentRepository(this)

    fun mediaListLiveData() = momentMedias
    fun currentPageInfo() = momentPage

    /** The images of my feelings ("我记录过的感受"), a page of moments at a time. */
    fun loadMomentMedias(loadMore: Boolean, userId: String) {
        // A first-page load drops the cursor so the repository starts from the beginning. A
        // load-more passes the last page's pageInfo instead.
        if (!loadMore) {
            momentPage = null
        }
        momentRepository.fetchProfileMoments(momentPage, userId, object : ErrorCallback<PagedBucket<Moment>> {
            override fun onSuccess(data: PagedBucket<Moment>) {
                momentPage = data.pageInfo
                // Each moment contributes its feeling's media list, which is empty when any link
                // is null, and then only items of type "IMAGE" are kept. For example, two moments
                // holding 3 images and 0 images yield 3 items. The value holds this page only, not
                // the earlier pages.
                momentMedias.value = data.items.flatMap { it.feeling?.feeling?.media.orEmpty() }.filter { it.type == "IMAGE" }
            }

            override fun onError(exception: ApiException) {
                // This sets the value directly rather than posting it, unlike into().
                error.value = exception
            }
        })
    }

    fun loadExpActivity(userId: String) = repository.getExpActivity(userId, into(expActivity))

    /**
     * A fresh callback is built per request. Both branches use postValue, so they work from any
     * thread.
     */
    private fun <T> into(target: MutableLiveData<T>) = object : ErrorCallback<T> {
        override fun onSuccess(data: T) = target.postValue(data)
        override fun onError(exception: ApiException) = error.postValue(exception)
    }

    fun requestQiNiuToken() = repository.getUploadToken(into(qiNiuToken))

    /**
     * This makes the same token request as requestQiNiuToken.
     */
    fun requestUploadToken() = requestQiNiuToken()

    /** silent: no loading indicator while it loads. */
    fun loadUserProfile(silent: Boolean, userId: String) = repository.getUserProfile(silent, userId, into(profileData))

    /** The album strip of the about page; its failures go to mediaErrorData. */
    fun loadMedia(userId: String) = repository.getUserAlbum(userId, object : ErrorCallback<List<Media>> {
        override fun onSuccess(data: List<Media>) = mediaData.postValue(data)
        override fun onError(exception: ApiException) = mediaErrorData.postValue(exception)
    })

    /** The album being edited on the cover screen. */
    fun loadAlbum(userId: String) = repository.getUserAlbum(userId, into(album))

    /**
     * keys is sent as one string, unchanged.
     */
    fun saveAlbum(keys: String) = repository.saveUserAlbum(keys, into(saveResult))

    fun fetchMedals(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            pageInfo = null
        }
        // Follows the same cursor rule as loadMomentMedias: null for the first page, otherwise the
        // last page's pageInfo.
        repository.getUserMedals(pageInfo, userId, object : ErrorCallback<PagedBucket<TemplateView>> {
            override fun onSuccess(data: PagedBucket<TemplateView>) {
                pageInfo = data.pageInfo
                // medalStats only changes when a page carries st, so earlier stats stay in place
                // otherwise.
                data.st?.let { medalStats.value = it }
                medals.value = data.items
            }

            override fun onError(exception: ApiException) {
                error.value = exception
            }
        })
    }

    /** The options of one profile field, e.g. "SIGN" for the signals. */
    fun fetchTags(fieldType: String) = repository.getFieldOptions(fieldType, into(signals))

    /** Sends only the fields given, as the repository's updateProfile does. */
    fun updateProfile(
        avatar: String? = null,
        city: String? = null,
        birthDate: Long? = null,
        constellation: String? = null,
        signature: String? = null
    ) {
        // Each field is left out of the JSON unless it is set. avatar, constellation and signature
        // must be non-blank, city must be non-empty, and birthDate must be non-zero. The avatar
        // goes under the key "avartarKey".
        val json = JSONObject()
        avatar?.takeIf { it.isNotBlank() }?.let { json["avartarKey"] = it }
        city?.takeIf { it.isNotEmpty() }?.let { json["city"] = it }
        birthDate?.takeIf { it != 0L }?.let { json["birthDate"] = it }
        constellation?.takeIf { it.isNotBlank() }?.let { json["constellation"] = it }
        // The trim removes leading and trailing characters up to a space, so "  hi \n" becomes
        // "hi".
        signature?.takeIf { it.isNotBlank() }?.let { json["signature"] = it.trim { c -> c <= ' ' } }
        // The body is the JSON text with the repository's JSON media type, run through execute,
        // and the answer goes to profileMsg.
        repository.execute(
            repository.getApiService().updateProfileForUser(json.toString().toRequestBody(JsonMedia.getJsonMediaType())),
            into(profileMsg)
        )
    }
}
