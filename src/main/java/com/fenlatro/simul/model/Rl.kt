/*
 * Parcelable value holding one user's relationship figures (connection strength, shared activity
 * and follow counts, selection, daily biu count and follow status).
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Rl(
    val userId: String? = null,
    var connectionStrength: Int = 0, // 连接强度
    var commonActivityCount: Int = 0, // 共同活动数
    val commonFollowedCount: Int = 0, // 共同关注数
    var selected: Int = 0,
    var biuDailyVal: Int = 0, // 今日已 biu 的次数
    var followStatus: Int = 0
) : Parcelable
