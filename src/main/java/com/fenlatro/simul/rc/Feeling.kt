/*
 * Data class with all-nullable fields for one feeling entry; @Parcelize generates its Parcelable
 * code so it can travel in Bundles.
 */
package com.fenlatro.simul.rc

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
