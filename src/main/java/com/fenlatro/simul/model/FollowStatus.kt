/*
 * Holds a result flag, a message, a numeric follow status and a user id as one Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * msg and userId have no defaults, so every construction must pass them, even as null.
 */
@Parcelize
data class FollowStatus(
    var result: Boolean = false,
    var msg: String?,
    var followStatus: Int = 0,
    var userId: String?
) : Parcelable
