/*
 * Parcelable holder that pairs a comment with its user, creation time, replies and St.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommentItem(
    var createTime: Long?,
    var comment: Comment?,
    var user: User?,
    var replies: MutableList<ReplyItem>?,
    var st: St?
) : Parcelable
