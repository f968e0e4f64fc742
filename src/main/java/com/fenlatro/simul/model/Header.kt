/*
 * Parcelable pair of a url and a type string, both defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Header(
    val url: String? = null,
    val type: String? = null
) : Parcelable
