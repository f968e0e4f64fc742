package app.viewmodel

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

/**
 * Each paged list keeps its own PageInfo cursor, and a null cursor is sent for the first page.
 * Failures from every load go to the one errorData, so an error does not tell which list it came
 * from.
 */
class ArtistViewModel : EventViewModel() {
    var mediaPageInfo: PageInfo? = null
    var searchPageInfo: PageInfo? = null
    var activityPageInfo: PageInfo? = null
    var artistPageInfo: PageInfo? = null
    val errorData = e.q.s<ApiException>()
    val artistProfileData = e.q.s<ArtistProfile>()
    val artistListData = e.q.s<List<ArtistProfile>>()
    val searchResultData = e.q.s<List<ArtistProfile>>()
    val exploreListData = e.q.s<List<ExploreArtistItem>>()
    val activityListData = e.q.s<List<ActivityDetail>>()

    val mediaListData = e.q.s<List<Media>>()

    private val artistRepository = ArtistRepository(this)

    /**
     * The cursor is not tied to userId, so pass loadMore false whenever the user changes.
     */
    fun loadArtists(loadMore: Boolean, userId: String) {
        if (!loadMore) {
            artistPageInfo = null
        }
        artistRepository.listFollowedArtists(artistPageInfo, userId, object :
            ErrorCallback<PagedBucket<ArtistProfile>>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                // The cursor moves only on success. After an error it stays, so retrying with
                // loadMore asks for the same page. A second loadMore sent before this callback
                // runs reuses the old cursor.
                artistPageInfo = data.pageInfo
                // Holds only this page's items, not the list built up so far.
                artistListData.k(data.items)
            }
        })
    }

    /**
     * The keyword is not stored. A new keyword needs loadMore false, or the old search's cursor is
     * used.
     */
    fun searchArtists(loadMore: Boolean, keyword: String) {
        if (!loadMore) {
            searchPageInfo = null
        }
        artistRepository.searchArtists(searchPageInfo, keyword, object :
            ErrorCallback<PagedBucket<ArtistProfile>>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                searchResultData.k(data.items)
                searchPageInfo = data.pageInfo
            }
        })
    }

    fun loadArtistMedia(loadMore: Boolean, artistId: String) {
        if (!loadMore) {
            mediaPageInfo = null
        }
        artistRepository.listArtistMedia(mediaPageInfo, artistId, object :
            ErrorCallback<PagedBucket<Media>>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: PagedBucket<Media>) {
                mediaListData.k(data.items)
                mediaPageInfo = data.pageInfo
            }
        })
    }

    fun loadArtistProfile(artistId: String) {
        artistRepository.getArtistProfile(artistId, object : ErrorCallback<ArtistProfile>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: ArtistProfile) {
                artistProfileData.k(data)
            }
        })
    }

    /**
     * One cursor serves every id and activityStatus, so switching either one needs loadMore false.
     */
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
            object : ErrorCallback<PagedBucket<ActivityDetail>>() {
                override fun onError(error: ApiException) {
                    errorData.k(error)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    activityPageInfo = data.pageInfo
                    activityListData.k(data.items)
                }
            })
    }

    /**
     * No cursor is passed and the returned pageInfo is dropped, so this list cannot be paged from
     * here.
     */
    fun loadExploreArtists() {
        artistRepository.listExploreArtists(object : ErrorCallback<PagedBucket<ExploreArtistItem>>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: PagedBucket<ExploreArtistItem>) {
                exploreListData.k(data.items)
            }
        })
    }

    /**
     * Shares artistListData with loadArtists but never touches artistPageInfo. A later loadArtists
     * with loadMore still continues the followed list.
     */
    fun loadRecommendedArtists() {
        artistRepository.listAllArtists(object : ErrorCallback<PagedBucket<ArtistProfile>>() {
            override fun onError(error: ApiException) {
                errorData.k(error)
            }

            override fun onSuccess(data: PagedBucket<ArtistProfile>) {
                artistListData.k(data.items)
            }
        })
    }
}
