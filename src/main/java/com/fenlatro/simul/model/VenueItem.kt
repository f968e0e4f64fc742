package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

//数据模型VenueItem
@Parcelize
data class VenueItem(
    var venue: Venue?,
    var recentWeeks: Int = 0,
    var recentActivityCount: Int = 0,
    var distance: Double = 0.0
) : Parcelable
