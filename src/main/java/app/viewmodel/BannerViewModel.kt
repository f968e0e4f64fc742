/*
 * Loads banners for a position string through BannerRepository, keeps a PageInfo cursor between
 * calls, and posts each page's items to bannerListData or the failure to errorData.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.BannerRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket

class BannerViewModel : EventViewModel() {
    var bannerPageInfo: PageInfo? = null
    val errorData = MutableLiveData<ApiException>()
    val bannerListData = MutableLiveData<List<BannerItem>>()

    private val bannerRepository = BannerRepository(this)

    fun loadBanners(isRefresh: Boolean, curPosition: String) {
        // This flag works the opposite way to loadMore elsewhere: true clears the cursor so the
        // request starts without one, and false reuses the cursor stored by the last success,
        // which is not keyed by curPosition.
        if (isRefresh) {
            bannerPageInfo = null
        }
        bannerRepository.loadBanners(bannerPageInfo, curPosition, object : ErrorCallback<PagedBucket<BannerItem>> {
            override fun onError(error: ApiException) {
                errorData.postValue(error)
            }

            override fun onSuccess(data: PagedBucket<BannerItem>) {
                bannerPageInfo = data.pageInfo
                bannerListData.postValue(data.items)
            }
        })
    }
}
