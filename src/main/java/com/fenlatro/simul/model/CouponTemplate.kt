/*
 * Carries one coupon's data as a Parcelable, with every field defaulted so a partial record can be
 * built, plus a display form of its face value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CouponTemplate(
        val id: String? = null,
        val couponName: String? = null,
        val userId: String? = null,
        val userType: Int? = null,
        val beginTime: Long = 0,
        val endTime: Long = 0,
        val denomination: Double? = null,
        val instruction: String? = null,
        val couponCount: Int? = null,
        val retainCount: Int? = null,
        val status: String? = null,
        val fromType: String? = null,
        val couponType: String? = null,
        val supportReturn: Int? = null,
        val distributeType: String? = null,
) : Parcelable {
    /**
     * Strips a trailing ".0" from the Double's text, so 5.0 shows as "5" and 5.5 as "5.5"; a null
     * denomination gives an empty string.
     */
    fun denomination() = denomination?.let {
        if (it.toString().endsWith(".0")) it.toString().removeSuffix(".0") else it.toString()
    } ?: ""
}
