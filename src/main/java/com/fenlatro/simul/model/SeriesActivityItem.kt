/*
 * Pairs an activity with its venue and price and a followed count that starts at zero; price
 * cannot be reassigned after construction.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SeriesActivityItem(
    var activity: Activity? = null,
    var venue: Venue? = null,
    val price: Price? = null,
    var followed: Int = 0
) : Parcelable
