/*
 * Holds a series' id, name and cover URL; every field defaults to null, so an empty Series can be
 * built and parceled.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Series(
    var id: String? = null,
    var name: String? = null,
    var coverUrl: String? = null
) : Parcelable
