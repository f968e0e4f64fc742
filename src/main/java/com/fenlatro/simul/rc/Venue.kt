package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The venue carried in a chat share card (same fields as rc.model.Venue). Coordinates may be null.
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
