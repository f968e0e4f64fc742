/*
 * Parcelable thumbnail description with optional url, type, text and blur, each defaulting to
 * null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Thumbnail(
    val url: String? = null,
    val type: String? = null,
    val text: String? = null,
    val blur: Int? = null
) : Parcelable
