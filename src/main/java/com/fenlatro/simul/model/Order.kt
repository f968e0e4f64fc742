/*
 * Holds one order's fields in a data class that Android can pass between components as a
 * Parcelable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Order(
        var id: String?=null, //id
        var fatherOrderId: String?=null, //父订单
        var orderNo: String?=null, //订单编号
        var userId: String?=null, // 用户id
        var userType: Int=0, //用户类型
        var userName: String?=null, // 用户名
        var userPhone: String?=null, // 用户电话
        var payType: String?=null, //支付类型
        var orderFrom: String?=null, //订单来源
        var totalPrice: Double=0.0, //订单总价格
        var orderType: String?=null,
        var status: String?=null, //订单状态
        var tradeNo: String?=null, //支付系统订单id
        var createTime: Long=0L, //创建时间
        var refundReason: String?=null, //退款原因
        val originTotalPrice: Double=0.0,
        val couponPrice: Double=0.0,
        val useCoupon: Int=0,
        val needPay: Int=0
) : Parcelable
