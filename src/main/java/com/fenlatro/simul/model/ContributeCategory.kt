/*
 * Named group of ContributeConfig entries, parcelled together with its mutable list of entries.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContributeCategory(var name: String?, var contributeConfigs: MutableList<ContributeConfig>) : Parcelable
