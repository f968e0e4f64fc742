/*
 * Turns order requests into JSON bodies and passes each apiService call, with the caller's
 * ResultCallback, to the inherited executeData or execute. createOrder and calculatePrice share
 * one body shape: the buyer's name and phone, the total price, an orderItems array with one object
 * per OrderItem, and coupon ids plus a useCoupon flag only when coupons are given. listOrders
 * wraps an optional pageInfo together with a params object holding userId and status.
 * getOrderDetail chooses execute or executeData at run time from its loginUser flag and sends the
 * same body either way. The class holds no state of its own between calls.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.repository.JsonMedia.jsonMediaType
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.CouponItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.OrderItem
import com.fenlatro.simul.model.OrderPrice
import com.fenlatro.simul.model.OrderTickets
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.St
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The constructor hands baseViewModelEvent to ApiRequester, which provides apiService and the
 * execute helpers used below.
 */
class OrderApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    fun cancelOrder(orderId: String, resultCallback: ResultCallback<Msg>) {
        val json = JSONObject()
        json["orderId"] = orderId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.confirmOrder(body), resultCallback)
    }

    /**
     * Builds the same body as calculatePrice. The only differences are the key order and handing
     * the call to execute instead of executeData.
     */
    fun createOrder(
        couponList: List<CouponItem>?,
        orderItemsBody: List<OrderItem>,
        totalPrice: Double,
        userName: String,
        userPhone: String,
        resultCallback: ResultCallback<OrderDetail>
    ) {

        val bodyObj = JSONObject()
        bodyObj["totalPrice"] = totalPrice
        bodyObj["userName"] = userName
        bodyObj["userPhone"] = userPhone
        val orderItems = JSONArray()
        // The array is put into bodyObj before it is filled. It is held by reference and only
        // serialized at toString, so the items added below still appear in the body.
        bodyObj["orderItems"] = orderItems
        // Each OrderItem is copied field by field into its own object, so the array has one entry
        // per item in list order, and an empty list sends "orderItems":[].
        for (item in orderItemsBody) {
            val map: MutableMap<String, Any?> = JSONObject()
            map["itemCount"] = item.itemCount
            map["itemId"] = item.itemId
            map["itemPrice"] = item.itemPrice
            map["itemType"] = item.itemType
            map["resourceId"] = item.resourceId
            map["resourceType"] = item.resourceType
            map["totalPrice"] = item.totalPrice
            orderItems.add(map)
        }
        // Coupons are sent only for a non-null, non-empty list, and otherwise neither coupons nor
        // useCoupon appears in the body.
        if (null != couponList && couponList.isNotEmpty()) {
            val couponIds = JSONArray()
            bodyObj["coupons"] = couponIds
            for (item in couponList) {
                // A CouponItem whose coupon is null adds a null entry, so ids "a" and null give
                // "coupons":["a",null].
                couponIds.add(item.coupon?.id)
            }
            // useCoupon goes out as the string "1", not as a number or a boolean.
            bodyObj["useCoupon"] = "1"
        }
        val body = bodyObj.toString()
            .toRequestBody(jsonMediaType)
        execute(apiService.createOrder(body), resultCallback)
    }

    fun calculatePrice(
        couponList: List<CouponItem>?,
        orderItemsBody: List<OrderItem>,
        totalPrice: Double,
        userName: String,
        userPhone: String,
        resultCallback: ResultCallback<OrderPrice>
    ) {
        // The body fields match createOrder's one for one, so any change to the item mapping or
        // the coupon handling must be made in both methods.
        val bodyObj = JSONObject()
        bodyObj["userName"] = userName
        bodyObj["userPhone"] = userPhone
        bodyObj["totalPrice"] = totalPrice
        val orderItems = JSONArray()
        bodyObj["orderItems"] = orderItems
        for (item in orderItemsBody) {
            val map: MutableMap<String, Any?> = JSONObject()
            map["itemCount"] = item.itemCount
            map["itemId"] = item.itemId
            map["itemPrice"] = item.itemPrice
            map["itemType"] = item.itemType
            map["resourceId"] = item.resourceId
            map["resourceType"] = item.resourceType
            map["totalPrice"] = item.totalPrice
            orderItems.add(map)
        }
        if (null != couponList && couponList.isNotEmpty()) {
            val couponIds = JSONArray()
            for (item in couponList) {
                couponIds.add(item.coupon?.id)
            }
            // Here the id array is attached only after it is filled, which yields the same JSON as
            // attaching it first.
            bodyObj["coupons"] = couponIds
            bodyObj["useCoupon"] = "1"
        }
        val body = bodyObj.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.getOrderPrice(body), resultCallback)
    }

    fun getOrderTickets(orderId: String, resultCallback: ResultCallback<OrderTickets>) {
        val json = JSONObject()
        json["orderId"] = orderId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.checkInOrder(body), resultCallback)
    }

    fun getOrderDetail(
        loginUser: Boolean,
        orderId: String,
        resultCallback: ResultCallback<OrderDetail>
    ) {
        val json = JSONObject()
        json["orderId"] = orderId
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        // loginUser only selects the execution path. With false, the identical {"orderId":...}
        // body and apiService call go through execute instead of executeData.
        if (loginUser) {
            executeData(apiService.getOrderDetail(body), resultCallback)
        } else {
            execute(apiService.getOrderDetail(body), resultCallback)
        }
    }

    fun listOrders(
        pageInfo: PageInfo?,
        userId: String,
        status: String,
        resultCallback: ResultCallback<PagedBucket<OrderDetail>>
    ) {
        val json = JSONObject()
        // A null pageInfo omits the key, while userId and status are always sent inside params,
        // even when they are empty strings.
        if (null != pageInfo) {
            val pageInfoJson = JSON.toJSON(pageInfo) as JSONObject
            json["pageInfo"] = pageInfoJson
        }
        val paramJson = JSONObject()
        paramJson["userId"] = userId
        paramJson["status"] = status
        json["params"] = paramJson
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.listOrders(body), resultCallback)
    }

    fun getStatistics(resultCallback: ResultCallback<St>) {
        // A fresh empty object serializes to "{}", so the statistics request always carries that
        // body and no filters.
        val json: JSON = JSONObject()
        val body = json.toString()
            .toRequestBody(jsonMediaType)
        executeData(apiService.getOrderSt(body), resultCallback)
    }
}
