/*
 * Parcelable with nullable Artist, Venue and Brand slots and no defaults, so callers must pass all
 * three.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Host(
        var artist: Artist?,
        var venue: Venue?,
        var brand: Brand?
): Parcelable
