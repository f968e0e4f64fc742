/*
 * Groups a post with its related user, simul, activity, venue, tags, links and mute flag into one
 * Parcelable value that can be passed between Android components.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the constructor properties, so each property type must
 * be parcelable; every field defaults to null except isMute.
 */
@Parcelize
data class PostPreview(
    var post: Post? = null,
    var user: User? = null,
    var simul: Simul? = null,
    var st: St? = null,
    var rl: Rl? = null,
    var simulUsers: MutableList<User>? = null,
    var activity: Activity? = null,
    var venue: Venue? = null,
    var reasons: ArrayList<Reason>? = null,
    var hashTags: ArrayList<HashTagItem>? = null,
    var share: Share? = null,
    var links: ArrayList<Link>? = null,
    var isMute: Boolean = false
) : Parcelable
