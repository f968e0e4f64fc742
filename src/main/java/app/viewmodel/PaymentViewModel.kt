/*
 * Starts payment requests for an order and exposes their results as LiveData. Each method hands
 * its arguments unchanged to one repository call, posts the reply to that method's own LiveData,
 * and sends every failure to the shared payError.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.PaymentApi
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.OrderQuery
import com.fenlatro.simul.model.WxPayParam

class PaymentViewModel : EventViewModel() {

    private val paymentRepository = PaymentApi(this)

    /**
     * Shared by createOrder, queryOrder and requestWxPay, so a failure cannot be traced to one
     * call from this value alone.
     */
    val payError = MutableLiveData<ApiException>()

    /**
     * Holds the string returned by createPayment, posted as is without parsing.
     */
    val payResult = MutableLiveData<String>()

    fun createOrder(orderId: String, payType: String, subject: String, totalPrice: Double, tradeType: String) {
        paymentRepository.createPayment(orderId, payType, subject, totalPrice, tradeType, object : ErrorCallback<String> {
            override fun onError(exception: ApiException) {
                payError.postValue(exception)
            }

            override fun onSuccess(data: String) {
                payResult.postValue(data)
            }
        })
    }

    val orderQuery = MutableLiveData<OrderQuery>()

    fun queryOrder(orderId: String, payType: String, tradeType: String) {
        paymentRepository.queryPayment(orderId, payType, tradeType, object : ErrorCallback<OrderQuery> {
            override fun onError(exception: ApiException) {
                payError.postValue(exception)
            }

            override fun onSuccess(data: OrderQuery) {
                orderQuery.postValue(data)
            }
        })
    }

    val wxPayParam = MutableLiveData<WxPayParam>()

    /**
     * Takes the same arguments as createOrder but calls requestWxPay and posts a WxPayParam
     * instead of a string.
     */
    fun requestWxPay(orderId: String, payType: String, subject: String, totalPrice: Double, tradeType: String) {
        paymentRepository.requestWxPay(orderId, payType, subject, totalPrice, tradeType, object : ErrorCallback<WxPayParam> {
            override fun onError(exception: ApiException) {
                payError.postValue(exception)
            }

            override fun onSuccess(data: WxPayParam) {
                wxPayParam.postValue(data)
            }
        })
    }
}
