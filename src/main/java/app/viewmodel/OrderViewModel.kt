/*
 * Handles orders through OrderApi: status statistics, pricing, creating and cancelling an order,
 * and loading its tickets, its detail or a paged list. Every callback writes its result to one
 * LiveData field and every failure to the shared error field. createOrder and loadOrderDetail both
 * feed orderDetail, while loadOrderList keeps a pageInfo cursor between calls that a call without
 * loadMore resets.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.OrderApi
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.OrderItem
import com.fenlatro.simul.model.OrderPrice
import com.fenlatro.simul.model.OrderTickets
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St

class OrderViewModel : EventViewModel() {

    private val repository = OrderApi(this)
    /**
     * Holds the items of the most recent page from loadOrderList only.
     */
    val orders = MutableLiveData<List<OrderDetail>>()


    /**
     * Written by both createOrder and loadOrderDetail, so it shows the newly created order or a
     * loaded one, whichever response came last.
     */
    val orderDetail = MutableLiveData<OrderDetail>()
    val orderTickets = MutableLiveData<OrderTickets>()
    val orderPrice = MutableLiveData<OrderPrice>()

    val msg = MutableLiveData<Msg>()
    val st = MutableLiveData<St>()
    val error = MutableLiveData<ApiException>()

    // Paging cursor of the last loaded page; cleared when loading from the start
    var pageInfo: PageInfo? = null

    /**
     * Fetches the St statistics into st; no other method in this class writes st.
     */
    fun loadStatus() {
        repository.getStatistics(
            object : ErrorCallback<St> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: St) {
                    st.value = data
                }
            }
        )
    }


    /**
     * coupons may be null. The coupons, items, totalPrice and the user's name and phone go to the
     * repository unchanged, and the created OrderDetail is published to orderDetail.
     */
    fun createOrder(
        coupons: List<CouponItem>?,
        orderItems: List<OrderItem>,
        totalPrice: Double,
        userName: String,
        userPhone: String

    ) {
        repository.createOrder(
            coupons,
            orderItems,
            totalPrice,
            userName,
            userPhone,
            object : ErrorCallback<OrderDetail> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: OrderDetail) {
                    orderDetail.value = data
                }
            }
        )

    }


    fun cancelOrder(orderId: String) {
        repository.cancelOrder(
            orderId,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: Msg) {
                    msg.value = data
                }
            }
        )
    }


    /**
     * Takes the same arguments as createOrder but calls calculatePrice instead. The resulting
     * OrderPrice goes to orderPrice, and orderDetail is left untouched.
     */
    fun calculateOrderPrice(
        coupons: List<CouponItem>?,
        orderItems: List<OrderItem>,
        totalPrice: Double,
        userName: String,
        userPhone: String
    ) {
        repository.calculatePrice(
            coupons,
            orderItems,
            totalPrice,
            userName,
            userPhone,
            object : ErrorCallback<OrderPrice> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: OrderPrice) {
                    orderPrice.value = data
                }
            }
        )
    }

    fun loadOrderTickets(orderId: String) {
        repository.getOrderTickets(
            orderId,
            object : ErrorCallback<OrderTickets> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: OrderTickets) {
                    orderTickets.value = data
                }
            }
        )
    }

    /**
     * quietly is forwarded to getOrderDetail as is; this class does not read it.
     */
    fun loadOrderDetail(quietly: Boolean, orderId: String) {
        repository.getOrderDetail(
            quietly,
            orderId,
            object : ErrorCallback<OrderDetail> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: OrderDetail) {
                    orderDetail.value = data
                }
            }
        )
    }

    fun loadOrderList(loadMore: Boolean, userId: String, status: String) {
        // A fresh load clears the cursor, so listOrders gets null. With loadMore, the cursor from
        // the last successful page is reused, and userId and status are passed on every call.
        if (!loadMore) {
            pageInfo = null
        }
        repository.listOrders(
            pageInfo,
            userId,
            status,
            object : ErrorCallback<PagedBucket<OrderDetail>> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: PagedBucket<OrderDetail>) {
                    // The cursor is stored before orders is set, so code run by an orders observer
                    // already sees the new pageInfo. After an error the cursor is unchanged.
                    pageInfo = data.pageInfo
                    orders.value = data.items
                }
            }
        )
    }
}
