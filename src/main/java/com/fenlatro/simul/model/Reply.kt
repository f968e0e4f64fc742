/*
 * Parcelable reply record whose seven fields are all nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * No parameter has a default, so callers must pass each argument.
 */
@Parcelize
data class Reply(
    var id: String?,
    var userId: String?,
    var toUserId: String?,
    var commentId: String?,
    var type: String?,
    var text: String?,
    var createTime: Long?
) : Parcelable
