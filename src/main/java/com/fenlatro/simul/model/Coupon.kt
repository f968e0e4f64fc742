/*
 * Holds one coupon record in a Parcelable data class whose fields are all nullable, so it can be
 * built from any subset of values and passed between Android components. Its one method formats
 * the face value for display.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Coupon(
        val id: String? = null,
        val couponTemplateId: String? = null,
        val userId: String? = null,
        val userType: Int? = null,
        val beginTime: Long? = null,
        val endTime: Long? = null,
        val couponCode: String? = null,
        val denomination: Double? = null,
        val couponStatus: String? = null,
        val receiveTime: Long? = null,
        val receiveWay: String? = null,
        val receiveScene: String? = null,
        val receivePlatform: String? = null,
        val fromOrderId: String? = null,
        val fromOrderNo: String? = null,
        val consumeTime: Long? = null,
        val consumeStatus: String? = null,
        val consumeScene: String? = null,
        val consumePlatform: String? = null,
        val resourceId: String? = null,
        val resourceType: String? = null,
        val toOrderId: String? = null,
        val toOrderNo: String? = null
) : Parcelable {

    /**
     * Drops a trailing ".0" from the denomination's text, so 5.0 gives "5" while 5.5 stays "5.5".
     * A null denomination gives an empty string.
     */
    fun denomination() = if (denomination != null) (if (denomination.toString().endsWith(".0")) denomination.toString().removeSuffix(".0") else denomination.toString()) else ""
}
