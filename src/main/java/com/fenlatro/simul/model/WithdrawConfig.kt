/*
 * Parcelable withdrawal limits, balance and daily count; the no-argument constructor gives all
 * zeros.
 */
package com.fenlatro.simul.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class WithdrawConfig(
    var minAmount: Double = 0.00,
    var maxAmount: Double = 0.00,
    var balance: Double = 0.00,
    var numberOfOneDayWithDraw: Int = 0
) : Parcelable
