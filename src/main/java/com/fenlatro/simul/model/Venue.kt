/*
 * Carries one venue's identity, display text, VIP tier, coordinates, postal location and cover
 * image as a Parcelable data value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code; every property defaults to null or zero, so a no-argument
 * constructor works.
 */
@Parcelize
data class Venue(
    var id: String? = null,
    var logo: String? = null,
    var name: String? = null,
    var vipLevel: Int = 0,
    var vipTitle: String? = null,
    var abstractInfo: String? = null,
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var province: String? = null,
    var city: String? = null,
    var cityCode: String? = null,
    var address: String? = null,
    var detailTitle: String? = null,
    var cover: Cover? = null
) : Parcelable
