/*
 * Holds optional Rl, contribute configs and Contribute data, all nullable and mutable, passed
 * between components as a Parcelable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SupportInfo(
    var rl: Rl? = null,
    var contributeConfigs: List<ContributeConfig>? = null,
    var contribute: Contribute? = null
) : Parcelable
