/*
 * Parcelable, mutable record of one wallet's totals: income, expenditure, balance and frozen
 * balance are Doubles that default to zero.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Wallet(
        var id: String? = null,
        var userId: String? = null,
        var userType: Int = 0,
        var income: Double = 0.0,
        var expenditure: Double = 0.0,
        var balance: Double = 0.0,
        var frozenBalance: Double = 0.0,
        var status: String? = null
) : Parcelable
