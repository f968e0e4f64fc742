package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 品牌合作伙伴: one entry of a brand's partner list. Same shape as Sign; type names which of
 * user, brand, artist or venue is set ("USER", "BRAND", "ARTIST", "VENUE").
 */
@Parcelize
data class Partner(
    var type: String? = null,
    var user: UserItem? = null,
    var brand: BrandProfile? = null,
    var artist: ArtistProfile? = null,
    var venue: VenueProfile? = null,
    var createTime: Long? = null,
    var view: View? = null
) : Parcelable
