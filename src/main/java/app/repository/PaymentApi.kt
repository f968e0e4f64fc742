/*
 * Sends payment requests for an order. Two methods post the same five fields to start a payment;
 * they differ only in the apiService call and in whether the callback receives a String or a
 * WxPayParam. queryPayment asks for the payment's state as an OrderQuery. Each method builds a
 * fastjson object, serializes it with the shared JSON media type and hands the call to execute.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.repository.JsonMedia.jsonMediaType
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.OrderQuery
import com.fenlatro.simul.model.WxPayParam
import okhttp3.RequestBody.Companion.toRequestBody

class PaymentApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    fun createPayment(
        orderId: String,
        payType: String,
        subject: String,
        totalPrice: Double,
        tradeType: String,
        resultCallback: ResultCallback<String>
    ) {
        val json = JSONObject()
        json["orderId"] = orderId
        json["payType"] = payType
        json["subject"] = subject
        // totalPrice is stored as a Double, so it serializes as a JSON number such as 12.5, not as
        // a string.
        json["totalPrice"] = totalPrice
        json["tradeType"] = tradeType
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        execute(apiService.createWxPayOrderString(body), resultCallback)
    }

    fun queryPayment(
        orderId: String,
        payType: String,
        tradeType: String,
        resultCallback: ResultCallback<OrderQuery>
    ) {
        val json = JSONObject()
        json["orderId"] = orderId
        json["payType"] = payType
        json["tradeType"] = tradeType
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        // A new millisecond timestamp is passed beside the body on every call, so two queries for
        // one order never share that argument.
        execute(apiService.queryPayOrder(System.currentTimeMillis(), body), resultCallback)
    }

    fun requestWxPay(
        orderId: String,
        payType: String,
        subject: String,
        totalPrice: Double,
        tradeType: String,
        resultCallback: ResultCallback<WxPayParam>
    ) {
        val json = JSONObject()
        json["orderId"] = orderId
        json["payType"] = payType
        json["subject"] = subject
        json["totalPrice"] = totalPrice
        json["tradeType"] = tradeType
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        execute(apiService.createWxPayOrder(body), resultCallback)
    }
}
