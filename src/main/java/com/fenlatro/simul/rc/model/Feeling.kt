/*
 * Holds one feeling item's mutable, all-nullable fields so they can be passed between Android
 * components as a Parcelable.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Feeling(
    var id: String?,
    var content: String?,
    var thumbnailUrl: String?,
    var duration: Float?,
    var emotion: String?,
    var type: String?
) : Parcelable
