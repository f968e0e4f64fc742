/*
 * Holds a member record as a Parcelable data class for passing between Android components; every
 * field defaults to null, so Member() builds an empty one.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Member(
        var createTime: Long? = null,
        var msg: String? = null,
        var nickname: String? = null,
        var ongoingActivity: Activity? = null,
        var recentWantGoActivity: Activity? = null,
        var rl: Rl? = null,
        var role: Role? = null,
        var view: View? = null,
        var st: St? = null,
        var user: User? = null
) : Parcelable
