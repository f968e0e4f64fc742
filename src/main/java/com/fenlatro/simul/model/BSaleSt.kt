package com.fenlatro.simul.model

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 店员营业情况
 * @property userId String?             店员id 员工的用户id
 * @property userType Int?              用户类型
 * @property todaySales Double?         今日销售额
 * @property todayOrderCount Int?       今日订单数量
 * @property todayPaySuccessOrderCount Int?     今日支付订单数量
 * @property todayRefundOrderCount Int?         今日退款订单数量
 * @property todaySaleTicektCount Int?          今日卖出票数量
 * @property todayRefundTicektCount Int?        今日退票数量
 * @property totalSales Double?                 营业总额
 * @property totalOrderCount Int?               订单总数
 * @property totalPaySuccessOrderCount Int?     营业总支付订单数量
 * @property totalRefundOrderCount Int?         总退款订单数
 * @property totalSaleTicektCount Int?          总售票数
 * @property totalRefundTicektCount Int?        总退票数
 * @property checkoutedSales Double?            已结算营业额
 * @property unCheckoutedSales Double?          未结算营业额
 * @property perCapitaConsumption Double?       人均消费
 * @property topConsumers List<TopConsumer>?    消费排行
 * @property updateTime Long?                   更新时间
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class BSaleSt(
    val userId: String? = null,                 // 店员id 员工的用户id
    var userType: Int? = null,                  // 用户类型
    val todaySales: Double? = null,             // 今日销售额
    val todayOrderCount: Int? = null,           // 今日订单数量
    val todayPaySuccessOrderCount: Int? = null, // 今日支付订单数量
    val todayRefundOrderCount: Int? = null,     // 今日退款订单数量
    val todaySaleTicektCount: Int? = null,      // 今日卖出票数量
    val todayRefundTicektCount: Int? = null,    // 今日退票数量
    val totalSales: Double? = null,             // 营业总额
    val totalOrderCount: Int? = null,           // 订单总数
    val totalPaySuccessOrderCount: Int? = null, // 营业总支付订单数量
    val totalRefundOrderCount: Int? = null,     // 总退款订单数
    val totalSaleTicektCount: Int? = null,      // 总售票数
    val totalRefundTicektCount: Int? = null,    // 总退票数
    val checkoutedSales: Double? = null,        // 已结算营业额
    val unCheckoutedSales: Double? = null,      // 未结算营业额
    val perCapitaConsumption: Double? = null,   // 人均消费
    var topConsumers: List<TopConsumer>? = null,// 消费排行
    val updateTime: Long? = null                // 更新时间
): Parcelable
