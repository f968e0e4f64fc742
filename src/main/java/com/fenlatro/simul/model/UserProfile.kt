/*
 * Holds a user's whole profile as one Parcelable value that can travel between Android components;
 * every part is nullable, and several default to null when left out.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes and reads only the constructor properties, so a new field must go in the
 * constructor to survive parceling.
 */
@Parcelize
data class UserProfile(var user: User?,
                       val createTime: Long? =null,
                       var st: St?, // 统计
                       val tags: List<Tag>?=null, // 标签
                       var privilege: Privilege?, // 权限
                       var rl: Rl?, // 关系
                       var view: View?, // 视野
                       var ongoingActivity: Activity?, // 正在办的活动
                       var recentWantGoActivity: Activity?= null, // 最近想去的活动
                       val coordinate: Coordinate?=null, // 坐标
                       val navigationSuite: NavigationSuite? =null  // 坐标套装
) : Parcelable
