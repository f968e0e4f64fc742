/*
 * Groups invite details with an unread count; both fields are nullable, and the class is made
 * Parcelable by @Parcelize.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InviteBucket(
        var totalUnreadInviteCount: Int? = null,
        var inviteList: List<InviteDetail>? = null
) : Parcelable
