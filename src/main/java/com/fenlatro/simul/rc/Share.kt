/*
 * Share is a Parcelable data holder for optional feeling, post, author, activity, venue, invite
 * users, invite and price; each defaults to null.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Share(
        val feeling: Feeling? = null,
        var post: Post? = null,
        var authorUser: User? = null,
        var activity: Activity? = null,
        var venue: Venue? = null,
        val inviteUser: User? = null,
        val invitedUser: User? = null,
        val invite: Invite? = null,
        val price: Price? = null
) : Parcelable
