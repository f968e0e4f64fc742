/*
 * Holds coupon items sorted into three nullable lists, where an absent list stays null rather than
 * becoming empty.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CouponEntity(
        val usableCoupons: List<CouponItem>? = null,
        val unusableCoupons: List<CouponItem>? = null,
        val canObtainedCoupons: List<CouponItem>? = null
) : Parcelable
