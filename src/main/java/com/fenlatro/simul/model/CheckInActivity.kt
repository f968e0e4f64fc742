/*
 * Pairs optional activity details with a flag saying whether check-in is turned on.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Both properties have defaults (null and false), so an instance can be built with no arguments.
 */
@Parcelize
data class CheckInActivity(
    // 活动信息
    var activity: ActivityDetail? = null,
    // 是否开启签到功能
    var enableCheckin: Boolean = false
) : Parcelable
