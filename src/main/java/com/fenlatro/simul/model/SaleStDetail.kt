/*
 * Parcelable holder for an Int count, a CanCheckoutActivity list, a Double amount and a BSaleSt,
 * all nullable; only the count is read-only.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SaleStDetail(
        val activityWithTicketCount: Int? = null,
        var canCheckoutActivitys: List<CanCheckoutActivity>? = null,
        var canWithDrawAmount: Double? = null,
        var bsaleSt: BSaleSt ?= null
) : Parcelable
