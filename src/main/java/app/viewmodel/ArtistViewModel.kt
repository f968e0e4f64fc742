/*
 * Exposes artist data to the UI: each load method asks ArtistRepository for one page or item and
 * returns the result through a MutableLiveData, while any ApiException from any call goes to the
 * shared errorData. Each paged list keeps its own PageInfo cursor. A success replaces that cursor
 * with the bucket's pageInfo, and the next call sends it back unless loadMore is false, which
 * clears it first. Each posted list holds only the latest page's items, not a running total.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.ArtistRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.ExploreArtistItem
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket

class ArtistViewModel : EventViewModel() {
    /**
     * These cursors are public vars and are not tied to the id, keyword or status of the request
     * that set them, so a call for a different target should pass loadMore false or it continues
     * from the other target's position.
     */
    var mediaPageInfo: PageInfo? = null
    var searchPageInfo: PageInfo? = null
    var activityPageInfo: PageInfo? = null
    var artistPageInfo: PageInfo? = null
    /**
     * Every loader here shares this, so an observer cannot tell from the value alone which request
     * failed.
     */
    val errorData = MutableLiveData<ApiException>()
    val artistProfileData = MutableLiveData<ArtistProfile>()
    /**
     * Both loadArtists and loadRecommendedArtists write this, so whichever succeeds later sets the
     * value observers end up with.
     */
    val artistListData = MutableLiveData<List<ArtistProfile>>()
    val searchResultData = MutableLiveData<List<ArtistProfile>>()
    val exploreListData = MutableLiveData<List<ExploreArtistItem>>()
    val activityListData = MutableLiveData<List<ActivityDetail>>()

    val mediaListData = MutableLiveData<List<Media>>()

    private val artistRepository = ArtistRepository(this)

    fun loadArtists(loadMore: Boolean, userId: String) {
        // Example: loadArtists(false, u) sends a null cursor, and its success stores P1;
        // loadArtists(true, u) then sends P1. A failure leaves the cursor as it was, so a retry
        // with loadMore true asks for the same page again.
        if (!loadMore) {
            artistPageInfo = null
        }
        artistRepository.listFollowedArtists(artistPageInfo, userId, object :
            ErrorCallback<PagedBucket<ArtistProfile>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                artistPageInfo = data.pageInfo
                // postValue hands the value to the main thread later, and if several posts arrive
                // before that runs, only the last one is delivered.
                artistListData.postValue(data.items)
            }
        })
    }

    fun searchArtists(loadMore: Boolean, keyword: String) {
        if (!loadMore) {
            searchPageInfo = null
        }
        artistRepository.searchArtists(searchPageInfo, keyword, object :
            ErrorCallback<PagedBucket<ArtistProfile>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                searchResultData.postValue(data.items)
                searchPageInfo = data.pageInfo
            }
        })
    }

    fun loadArtistMedia(loadMore: Boolean, artistId: String) {
        if (!loadMore) {
            mediaPageInfo = null
        }
        artistRepository.listArtistMedia(mediaPageInfo, artistId, object :
            ErrorCallback<PagedBucket<Media>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<Media>) {
                mediaListData.postValue(data.items)
                mediaPageInfo = data.pageInfo
            }
        })
    }

    fun loadArtistProfile(artistId: String) {
        artistRepository.getArtistProfile(artistId, object : ErrorCallback<ArtistProfile> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: ArtistProfile) {
                artistProfileData.postValue(data)
            }
        })
    }

    fun loadArtistActivities(
        loadMore: Boolean,
        id: String,
        activityStatus: String
    ) {
        if (!loadMore) {
            activityPageInfo = null
        }
        artistRepository.listArtistActivitiesByStatus(
            activityPageInfo,
            id,
            activityStatus,
            object : ErrorCallback<PagedBucket<ActivityDetail>> {
                override fun onError(error: ApiException) {
                    errorData.postValue(error)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    activityPageInfo = data.pageInfo
                    activityListData.postValue(data.items)
                }
            })
    }

    fun loadExploreArtists() {
        artistRepository.listExploreArtists(object : ErrorCallback<PagedBucket<ExploreArtistItem>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<ExploreArtistItem>) {
                exploreListData.postValue(data.items)
            }
        })
    }

    fun loadRecommendedArtists() {
        // This call passes no cursor and leaves artistPageInfo untouched, so a following
        // loadArtists(true, …) continues from the followed-artists cursor, not from this list.
        artistRepository.listAllArtists(object : ErrorCallback<PagedBucket<ArtistProfile>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                artistListData.postValue(data.items)
            }
        })
    }
}
