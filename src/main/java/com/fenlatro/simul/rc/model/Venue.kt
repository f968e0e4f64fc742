/*
 * Plain data holder for a venue's name, address and coordinates, passable as a Parcelable.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Latitude and longitude are each nullable on their own.
 */
@Parcelize
data class Venue(
    var id: String? = null,
    var logo: String? = null,
    var name: String? = null,
    var city: String? = null,
    var address: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null
) : Parcelable
