/*
 * Parcelable holder of an activity count, message and activity list; every field has a default, so
 * no-argument construction works.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonWantGo(
    var commonActivityCount: Int = 0,
    var msg: String? = null,
    var commonActivities: MutableList<Activity>? = null
) : Parcelable
