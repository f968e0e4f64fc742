/*
 * Groups a type string, creation time and view with user, brand, artist and venue profiles; no
 * field has a default, so every argument is required, though any may be null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Sign(
    var type: String?,
    var user: UserItem?,
    var brand: BrandProfile?,
    var artist: ArtistProfile?,
    var venue: VenueProfile?,
    var createTime: Long?,
    var view: View?
) : Parcelable
