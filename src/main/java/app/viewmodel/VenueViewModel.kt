/*
 * Exposes venue, scene, activity, media and search data to observers as LiveData, filled by
 * asynchronous VenueRepository calls. Each load method gives the repository an ErrorCallback. On
 * success it posts the payload to one LiveData, and on failure it posts the ApiException to the
 * shared error. Paged loads keep one PageInfo field per list: null asks for the first page, and
 * each success stores the returned page info so the next call continues from there. Only the
 * latest page's items are posted, so observers must append them to build a growing list.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.InitParam
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.SceneItem
import com.fenlatro.simul.model.VenueItem
import com.fenlatro.simul.model.VenueProfile

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.VenueRepository

class VenueViewModel : EventViewModel() {
    /**
     * Shared by every load method in this class, so an observer sees failures from all requests
     * without knowing which one failed.
     */
    val error = MutableLiveData<ApiException>()
    val venueProfile = MutableLiveData<VenueProfile>()
    /**
     * Written both by loadUserVenues and by loadNearbyVenues, so either result reaches observers
     * on this same channel.
     */
    val userVenues = MutableLiveData<List<VenueItem>>()
    /**
     * Cursor for loadUserVenues; null means the next request starts from the first page.
     */
    var userVenuePageInfo: PageInfo? = null

    val searchResults = MutableLiveData<List<VenueItem>>()
    var searchPageInfo: PageInfo? = null

    val initParam = MutableLiveData<InitParam>()
    val dayScenes = MutableLiveData<List<SceneItem>>()

    val scenes = MutableLiveData<List<SceneItem>>()

    val nearbyActivities = MutableLiveData<ArrayList<ActivityDetail>>()
    val activities = MutableLiveData<List<ActivityDetail>>()
    var activityPageInfo: PageInfo? = null

    val mediaList = MutableLiveData<List<Media>>()
    var mediaPageInfo: PageInfo? = null

    private val repository = VenueRepository(this)


    fun loadScenes() {
        repository.getSceneList(object : ErrorCallback<List<SceneItem>> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: List<SceneItem>) {
                scenes.postValue(data)
            }
        })
    }

    /**
     * Posts to dayScenes rather than scenes, so a day-and-tag query does not overwrite the list
     * from loadScenes.
     */
    fun loadScenesByDay(day: String, tagId: String) {
        repository.getScenesByDayTag(day, tagId, object : ErrorCallback<List<SceneItem>> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: List<SceneItem>) {
                dayScenes.postValue(data)
            }
        })
    }

    /**
     * The flag works the other way round from the other paged loads. refresh=true drops the cursor
     * and asks for the first page, while refresh=false continues from userVenuePageInfo.
     */
    fun loadUserVenues(refresh: Boolean, userId: String) {
        if (refresh) userVenuePageInfo = null
        repository.getUserVenues(
            userVenuePageInfo,
            userId,
            object : ErrorCallback<PagedBucket<VenueItem>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<VenueItem>) {
                    userVenues.postValue(data.items)
                    // Stored only on success, so after a failed request the cursor is unchanged
                    // and the same page can be requested again.
                    userVenuePageInfo = data.pageInfo
                }
            })
    }

    /**
     * loadMore=false clears mediaPageInfo so the request starts over; loadMore=true reuses the
     * page info from the last success.
     */
    fun loadMedia(loadMore: Boolean, venueId: String) {
        if (!loadMore) mediaPageInfo = null
        repository.getVenueMedia(
            mediaPageInfo,
            venueId,
            object : ErrorCallback<PagedBucket<Media>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<Media>) {
                    mediaList.postValue(data.items)
                    mediaPageInfo = data.pageInfo
                }
            })
    }

    fun loadVenueProfile(venueId: String) {
        repository.getVenueProfile(venueId, object : ErrorCallback<VenueProfile> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: VenueProfile) {
                venueProfile.postValue(data)
            }
        })
    }

    /**
     * Same paging as loadMedia, with activityStatus forwarded; here the page info is stored before
     * the items are posted.
     */
    fun loadActivities(loadMore: Boolean, id: String, activityStatus: String) {
        if (!loadMore) activityPageInfo = null
        repository.getActivities(
            activityPageInfo,
            id,
            activityStatus,
            object : ErrorCallback<PagedBucket<ActivityDetail>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    activityPageInfo = data.pageInfo
                    activities.postValue(data.items)
                }
            })
    }

    /**
     * Filters default to null and are forwarded as given. A new search should pass loadMore=false,
     * otherwise the previous search's searchPageInfo is reused with the new filters.
     */
    fun searchVenues(
        loadMore: Boolean,
        keyword: String? = null,
        cityCode: String? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        if (!loadMore) searchPageInfo = null
        repository.searchVenues(
            searchPageInfo,
            keyword,
            cityCode,
            latitude,
            longitude,
            object : ErrorCallback<PagedBucket<VenueItem>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<VenueItem>) {
                    searchResults.postValue(data.items)
                    searchPageInfo = data.pageInfo
                }
            })
    }

    /**
     * Paging is explicit through page and size, and no PageInfo is kept. The result replaces
     * whatever userVenues held, including items from loadUserVenues.
     */
    fun loadNearbyVenues(
        page: Int,
        size: Int,
        latitude: Double?,
        longitude: Double?
    ) {
        repository.getNearbyVenues(
            page,
            size,
            latitude,
            longitude,
            object : ErrorCallback<List<VenueItem>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: List<VenueItem>) {
                    userVenues.postValue(data)
                }
            })
    }

    /**
     * Coordinates arrive as strings here, unlike the Double parameters of the venue searches, and
     * are forwarded unchanged.
     */
    fun loadNearbyActivities(latitude: String, longitude: String) {
        repository.getActivityDetails(
            latitude,
            longitude,
            object : ErrorCallback<ArrayList<ActivityDetail>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: ArrayList<ActivityDetail>) {
                    nearbyActivities.postValue(data)
                }
            })
    }

    fun loadInitParam() {
        repository.getInitParam(object : ErrorCallback<InitParam> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: InitParam) {
                initParam.postValue(data)
            }
        })
    }

}
