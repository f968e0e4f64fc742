/*
 * Parcelable holder of an activity count, begin time and a nullable Activity list that callers
 * must always pass.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonActivity(
    var commonActivityCount: Int = 0,
    var beginTime: Long = 0,
    var commonActivities: ArrayList<Activity>?
) : Parcelable
