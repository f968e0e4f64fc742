/*
 * Groups a brand with its user, media, signs, partners, followers and featured activities into one
 * Parcelable, so the whole profile moves in a single Parcel.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BrandProfile(
        var brand: Brand?,
        var user: User?,
        var media: ArrayList<Media>?,
        var signs: List<Sign>?,
        var partners: List<Partner>?,
        var followers: ArrayList<UserItem>?,
        var featuredActivities: ArrayList<FeaturedActivity>?,
        var rl: Rl?,
        var st: St?,
        var view: View?
): Parcelable
