/*
 * Loads a single coupon's detail and a paged coupon list through CouponRepository. Results are
 * posted to couponDetail or coupons, and failures of either call go to the shared error field.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.CouponRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.CouponEntity
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import androidx.lifecycle.MutableLiveData

/**
 * 优惠券ViewModel
 *
 */
class CouponViewModel : EventViewModel(){
    val couponDetail = MutableLiveData<CouponEntity>()
    val coupons = MutableLiveData<List<CouponItem>>()
    val error = MutableLiveData<ApiException>()

    /**
     * Paging cursor shared by every userId and status combination; a call with loadMore false is
     * needed when either one changes.
     */
    var couponPage: PageInfo? = null

    private val couponRepo = CouponRepository(this)

    /**
     * 获取优惠券详情
     */
    fun loadCoupon(resourceId: String, resourceType: String) {
        couponRepo.loadCouponDetail(resourceId, resourceType, object : ErrorCallback<CouponEntity> {
            override fun onSuccess(data: CouponEntity) {
                couponDetail.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }

    /**
     * 优惠券列表
     */
    fun loadCoupons(loadMore: Boolean, userId: String, status: String) {
        if (!loadMore) {
            couponPage = null
        }
        couponRepo.loadCoupons(couponPage, userId, status, object : ErrorCallback<PagedBucket<CouponItem>> {
            override fun onSuccess(data: PagedBucket<CouponItem>) {
                // coupons gets only the current page's items, and couponPage advances only on
                // success, so retrying after an error with loadMore true requests the same page
                // again.
                coupons.postValue(data.items)
                couponPage = data.pageInfo
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }
}
