/*
 * Parcelable pair of an image URL and a color string, both nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Bubble(
    var imageUrl: String?,
    var color: String?
): Parcelable
