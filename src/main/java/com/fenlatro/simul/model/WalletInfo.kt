/*
 * Mutable, parcelable snapshot of wallet money state; every property has a default, so
 * WalletInfo() yields zero amounts, withdrawal disabled and null strings.
 */
package com.fenlatro.simul.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class WalletInfo(
    var wallet: Wallet? = null,
    var withDrawAmount: Double = 0.00,
    var balance: Double = 0.00,
    var enableWithDraw: Boolean = false,
    var transferStatus: String? = null,
    var transferType: String? = null,
    var withDrawExplainUrl: String? = null,
    var withDrawAgreementUrl: String? = null
) : Parcelable
