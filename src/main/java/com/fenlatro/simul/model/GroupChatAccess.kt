/*
 * Parcelable wrapper holding one nullable Int, canJoin, that defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GroupChatAccess(
    var canJoin: Int? = null
) : Parcelable
