/*
 * Groups a venue with its activity list and recent-activity counters into one Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class VenueAll(
    var recentWeeks: Int = 0,
    var recentActivityCount: Int = 0,
    var venue: Venue? = null,
    var activities: ArrayList<ActivityDetail>? = null
) : Parcelable
