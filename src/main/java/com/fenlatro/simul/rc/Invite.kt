package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 邀请关系 carried in a chat invite card: the fields of model.Invite in the order the share builder
 * passes them. Status codes are ints where 1 means done.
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
    val status: Int? = null
) : Parcelable
