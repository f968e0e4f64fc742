/*
 * Parcelable grouping of a Reply with two User records, each nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ReplyItem(
    var reply: Reply?,
    var user: User?,
    var toUser: User?
) : Parcelable
