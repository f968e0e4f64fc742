package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 邀请关系: who invited whom to which activity, and how far each side has got. The status codes
 * are ints where 1 means done (accepted, bought, felt, read); the ticket platforms name where a
 * ticket was bought ("SIMUL" for this app).
 */
@Parcelize
data class Invite(
    val id: String? = null,
    val activityId: String? = null,
    val inviteWord: String? = null,
    val inviteUserId: String? = null,
    val inviteUserType: Int? = null,
    val invitedUserId: String? = null,
    val invitedUserType: Int? = null,
    val inviteInviteStatus: Int? = null,
    val invitedInviteStatus: Int? = null,
    val inviteTicketStatus: Int? = null,
    val invitedTicketStatus: Int? = null,
    val inviteFeelingStatus: Int? = null,
    val invitedFeelingStatus: Int? = null,
    val inviteReadStatus: Int? = null,
    val invitedReadStatus: Int? = null,
    val inviteAccepted: Int? = null,
    val createTime: Long? = null,
    val status: Int? = null,
    val inviteTicketPlatform: String? = null,
    val invitedTicketPlatform: String? = null
) : Parcelable
