/*
 * Holds an artist's profile fields, all defaulted and mutable, so it can be built empty and passed
 * between Android components.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the constructor properties, so Cover must also be a
 * type it can write.
 */
@Parcelize
data class Artist(
    var id: String? = null,
    var name: String? = null,
    var vipLevel: Int = 0,
    var vipTitle: String? = null,
    var logo: String? = null,
    var cover: Cover? = null,
    var abstractInfo: String? = null,
    var detailTitle: String? = null,
    var userId: String? = null
) : Parcelable
