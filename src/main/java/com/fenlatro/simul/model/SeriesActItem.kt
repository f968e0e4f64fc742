/*
 * Parcelable record of one activity's id, venue, city and begin and end times, every field
 * nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SeriesActItem(
    val activityId: String? = null,
    val venueName: String? = null,
    val city: String? = null,
    val beginTime: Long? = null,
    val endTime: Long? = null,
) : Parcelable
