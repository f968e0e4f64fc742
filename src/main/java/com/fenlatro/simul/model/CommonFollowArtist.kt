/*
 * Parcelable count and list of artists, with a helper that renders their names as one string.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonFollowArtist(
    val commonArtistCount: Int = 0,
    val commonArtists: List<Artist>? = null
) : Parcelable {

    // Joins the artist names with "、", without a trailing separator.
    fun showFormatArtist(): String {
        val commonArtistsName = StringBuilder()
        commonArtists?.let {
            for (element in it) {
                commonArtistsName.append("${element.name}、")
            }
        }
        // A null or empty list leaves the builder empty, and returning here stops the length - 1
        // cut below from going negative.
        if (commonArtistsName.isEmpty()) return ""
        return commonArtistsName.substring(0, commonArtistsName.length - 1).toString()
    }
}
