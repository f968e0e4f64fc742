/*
 * Parcelable pair of a nullable activity count and nullable Activity list.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExpActivity(
    var activityCount: Int? = null,
    var expActivities: List<Activity>? = null
) : Parcelable
