/*
 * Parcelable group record whose parcel code Parcelize generates from the constructor properties.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * id, name, logo, activityId and groupNickname have no defaults, so callers must pass them, though
 * null is accepted.
 */
@Parcelize
data class Group(
        var id: String?,
        var name: String?,
        var logo: String?,
        var memberCount: Int? = 0,
        var createTime: Long = 0L,
        var dismissTime: Long = 0L,
        var enable: Int = 0,
        var activityId: String?,
        var groupNickname: String?
) : Parcelable
