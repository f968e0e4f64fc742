/*
 * Groups a feeling with its user, venue, activity, reasons, artists, hashtags and share into one
 * Parcelable value that can be passed between Android components.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property has a default (null, or false for isMute), so an empty instance can be built and
 * filled in later.
 */
@Parcelize
data class FeelingPreview(
    var feeling: Feeling? = null,
    var user: User? = null,
    var simul: Simul? = null,
    var venue: Venue? = null,
    var st: St? = null,
    var rl: Rl? = null,
    var simulUsers: MutableList<User>? = null,
    var activity: Activity? = null,
    var reasons: ArrayList<Reason>? = null,
    var artists: ArrayList<ArtistProfile>? = null,
    var hashtags: ArrayList<HashTagItem>? = null,
    var share: Share? = null,
    var isMute: Boolean = false
) : Parcelable
