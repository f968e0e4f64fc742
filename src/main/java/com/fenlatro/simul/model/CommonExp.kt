/*
 * Parcelable activity count, begin time, Activity list and string tags, where every field has a
 * default so it can be built without arguments.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonExp(
    var commonActivityCount: Int = 0,
    var beginTime: Long = 0,
    var commonActivities: List<Activity>? = null,
    val tags: List<String>? = null
) : Parcelable
