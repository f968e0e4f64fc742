/*
 * Groups an activity, its general reason and venue into one Parcelable; all nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class FeaturedActivity(
    var activity: Activity?,
    var generalReason: GeneralReason?,
    var venue: Venue?
): Parcelable
