/*
 * Parcelable record of a User, counts, two Activities and a message; the nullable fields have no
 * defaults, so callers must pass them.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonUser(
    var user: User?,
    var feelingCount: Int = 0,
    var simulCount: Int = 0,
    var simuledCount: Int = 0,
    var recentWantGoActivity: Activity?,
    var ongoingActivity: Activity?,
    var msg: String?,
    var commonActivityCount: Int = 0
) : Parcelable
