/*
 * Bundles an invite with its activity, the inviting and invited users, a status message, the next
 * actions and a relation; every field is read-only, nullable and defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InviteDetail (
        val invite: Invite? = null,
        val activity: ActivityDetail? = null,
        val inviteUser: User? = null,
        val invitedUser: User? = null,
        val statusMsg: String? = null,
        val nextActions: List<InviteAction>? = null,

        val userRelation: Relation? = null
) : Parcelable
