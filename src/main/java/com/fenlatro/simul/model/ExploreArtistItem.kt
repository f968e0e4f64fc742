/*
 * Parcelable pairing of an optional list of artist profiles with an optional Tag.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExploreArtistItem(
    val artists: ArrayList<ArtistProfile>? = null,
    val tag: Tag? = null
): Parcelable
