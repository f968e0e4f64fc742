/*
 * Pairs a nullable result flag and message with an invite; the class is made Parcelable by
 * @Parcelize.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InviteResult (
        val result: Boolean? = null,
        val msg: String? = null,
        val invite: Invite? = null
) : Parcelable
