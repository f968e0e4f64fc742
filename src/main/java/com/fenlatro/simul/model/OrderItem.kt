/*
 * Mutable Parcelable record for one order line, carrying item, resource and price fields.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field is nullable and defaults to null except itemCount, which starts at 0.
 */
@Parcelize
data class OrderItem(
    var id: String? = null,
    var orderId: String? = null,
    var orderNo: String? = null,
    var itemCount: Int? = 0,
    var itemId: String? = null,
    var itemName: String? = null,
    var itemPrice: Double? = null,
    var itemType: String? = null,
    var resourceId: String? = null,
    var resourceType: String? = null,
    var resourceUserId: String? = null,
    var totalPrice: Double? = null
) :Parcelable
