/*
 * Parcelable user record; only nickname and sex have defaults (null and 0), so the other six
 * arguments must be passed, though null is accepted.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class User(
        var id: String?,
        var entityId : String?,
        var nickname: String? = null,
        var avatarUrl : String?,
        var vipLevel : Int?,
        var vipTitle : String?,
        var type : Int?,
        var sex : Int? = 0
) : Parcelable
