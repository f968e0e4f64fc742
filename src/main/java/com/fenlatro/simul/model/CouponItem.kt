/*
 * Describes one coupon entry with its related objects, text fields and counters, all nullable and
 * defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel writing, so every property type, the nested objects included,
 * must be parcelable.
 */
@Parcelize
data class CouponItem(
        val coupon: Coupon? = null,
        val couponTemplate: CouponTemplate? = null,
        val discount: Discount? = null,
        val distributeUser: User? = null,
        val usageScope: String? = null,
        val activityCount: Int? = null,
        val status: String? = null,
        val hit: Int? = null
) : Parcelable
