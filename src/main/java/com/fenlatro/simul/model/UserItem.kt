/*
 * Gathers a user's profile, registration time, relations, privileges, activities, location and
 * navigation data into one Parcelable item.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * user, st, privilege, rl, view and ongoingActivity have no defaults, so every caller must pass
 * them, though null is allowed; var fields can be reassigned after construction.
 */
@Parcelize
data class UserItem(
        var user: User?,
        /**
         * 用户注册时间
         */
        val createTime: Long? = null,
        var st: St?,
        val tags: List<Tag>? = null,
        /**
         * 用户权限信息
         */
        var privilege: Privilege?,
        /**
         * 用户关系
         */
        var rl: Rl?,
        var view: View?,
        var ongoingActivity: Activity?,
        var recentWantGoActivity: Activity? = null,
        val coordinate: Coordinate? = null,
        val navigationSuite: NavigationSuite? = null

) : Parcelable
