/*
 * A parcelable invite action, made Parcelable by @Parcelize, whose fields are all nullable vars
 * that default to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class InviteAction (
        var enable: Int? = null,
        var action: String? = null,
        var simulTicket: Int? = null
) : Parcelable
