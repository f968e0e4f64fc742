/*
 * Holds one order ticket's fields as a Parcelable data class, letting the record travel through an
 * Android Parcel.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to null or 0; only checkinSuccessCount is read-only.
 */
@Parcelize
data class OrderTicket(
        var id: String? = null,
        var orderId: String? = null,
        var orderNo: String? = null,//订单号
        var activityId: String? = null,
        var beginTime: Long = 0,//活动开始时间
        var endTime: Long = 0,
        var checkinTime: Long = 0,//签到时间
        var qrCodeUrl: String? = null,
        var ticketNo: String? = null,
        var status: String? = null,
        var userId: String? = null,
        var userType: Int = 0,
        val checkinSuccessCount: Int = 0
) : Parcelable
