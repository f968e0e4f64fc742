/*
 * Holds a group's mutable fields as a Parcelable; the times, member count and enable flag default
 * to zero, and the strings have no default.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Group(
    var id: String?,
    var name: String?,
    var logo: String?,
    var createTime: Long = 0,
    var dismissTime: Long = 0,
    var memberCount: Int? = 0,
    var enable: Int = 0,
    var activityId: String?,
    var groupNickname: String?
) : Parcelable
