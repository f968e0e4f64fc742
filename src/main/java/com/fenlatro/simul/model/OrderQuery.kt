/*
 * Parcelable record of order and trade IDs with pay status; its nullable fields have no defaults.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrderQuery(
    var orderId: String?,
    var outWxTradeNo: String?,
    var outAliTradeNo: String?,
    var orderPayStatus: String?
): Parcelable
