/*
 * Feeds brand screens: each method asks BrandRepository for a brand's signs, partners, media,
 * activities or profile, a user's brands, or a keyword search, and posts the result to its own
 * MutableLiveData, while every failure goes to the shared errorData. Each paged list owns one
 * PageInfo cursor; a success replaces it with the returned bucket's pageInfo, and the next call
 * sends it back. Signs, partners and user brands clear their cursor when refresh is true, while
 * search, media and activities clear theirs when loadMore is false.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.BrandRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.Partner
import com.fenlatro.simul.model.Sign

class BrandViewModel : EventViewModel() {
    /**
     * None of these cursors is keyed by brand id, user id, keyword or status, so switching targets
     * needs a reset call first, or the request carries the previous target's position.
     */
    var mediaPageInfo: PageInfo? = null
    var searchPageInfo: PageInfo? = null
    var userBrandPageInfo: PageInfo? = null
    var activityPageInfo: PageInfo? = null
    var signPageInfo: PageInfo? = null
    var partnerPageInfo: PageInfo? = null
    val errorData = MutableLiveData<ApiException>()
    val signListData = MutableLiveData<List<Sign>>()
    val partnerListData = MutableLiveData<List<Partner>>()
    val userBrandListData = MutableLiveData<List<BrandProfile>>()
    val searchBrandListData = MutableLiveData<List<BrandProfile>>()
    val brandProfileData = MutableLiveData<BrandProfile>()


    val activityListData = MutableLiveData<List<ActivityDetail>>()

    val mediaListData = MutableLiveData<List<Media>>()

    private val brandRepository = BrandRepository(this)

    fun loadBrandSigns(refresh: Boolean, brandId: String) {
        // Example: loadBrandSigns(true, b) sends a null cursor and stores P1 on success;
        // loadBrandSigns(false, b) then sends P1. A failed call leaves the cursor alone, so the
        // next call asks for the same page again.
        if (refresh) {
            signPageInfo = null
        }
        brandRepository.loadBrandSigns(signPageInfo, brandId, object :
            ErrorCallback<PagedBucket<Sign>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<Sign>) {
                // Only this page's items are posted, replacing the earlier value; keeping earlier
                // pages is left to observers.
                signListData.postValue(data.items)
                signPageInfo = data.pageInfo
            }
        })
    }

    fun loadUserBrands(refresh: Boolean, userId: String) {
        if (refresh) {
            userBrandPageInfo = null
        }
        brandRepository.loadUserBrands(userBrandPageInfo, userId, object :
            ErrorCallback<PagedBucket<BrandProfile>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<BrandProfile>) {
                userBrandListData.postValue(data.items)
                userBrandPageInfo = data.pageInfo
            }
        })
    }

    fun searchBrands(loadMore: Boolean, keyword: String) {
        // Here the flag means the opposite of refresh: false starts over and true continues.
        if (!loadMore) {
            searchPageInfo = null
        }
        brandRepository.searchBrands(searchPageInfo, keyword, object :
            ErrorCallback<PagedBucket<BrandProfile>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<BrandProfile>) {
                searchBrandListData.postValue(data.items)
                searchPageInfo = data.pageInfo
            }
        })
    }

    fun loadBrandMedia(loadMore: Boolean, brandId: String) {
        if (!loadMore) {
            mediaPageInfo = null
        }
        brandRepository.loadBrandMedia(mediaPageInfo, brandId, object :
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

    fun loadBrandProfile(brandId: String) {
        // This call is not paged: it reads and writes no cursor, and a later success simply
        // replaces brandProfileData.
        brandRepository.loadBrandProfile(brandId, object : ErrorCallback<BrandProfile> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: BrandProfile) {
                brandProfileData.postValue(data)
            }
        })
    }

    fun loadBrandActivities(
        loadMore: Boolean,
        id: String,
        activityStatus: String
    ) {
        // One cursor serves every activityStatus value, so switching status with loadMore true
        // would page onward from the other status's position.
        if (!loadMore) {
            activityPageInfo = null
        }
        brandRepository.loadBrandActivities(
            activityPageInfo,
            id,
            activityStatus,
            object : ErrorCallback<PagedBucket<ActivityDetail>> {
                override fun onError(error: ApiException) {
                    errorData.postValue(error)
                }

                override fun onSuccess(data: PagedBucket<ActivityDetail>) {
                    // The cursor is stored before the items are posted here, while the sign, media
                    // and search handlers post first.
                    activityPageInfo = data.pageInfo
                    activityListData.postValue(data.items)
                }
            })
    }

    fun loadBrandPartners(refresh: Boolean, brandId: String) {
        // This follows the same reset rule as loadBrandSigns: refresh true starts again, and false
        // continues from partnerPageInfo.
        if (refresh) {
            partnerPageInfo = null
        }
        brandRepository.loadBrandPartners(partnerPageInfo, brandId, object :
            ErrorCallback<PagedBucket<Partner>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<Partner>) {
                partnerListData.postValue(data.items)
                partnerPageInfo = data.pageInfo
            }
        })
    }

}
