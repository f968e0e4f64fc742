/*
 * Parcelable bundle of an activity, its feelings and two counts; activity and feelings have no
 * defaults, so each must be passed, even as null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Memory(
        var activity: Activity?,
        var feelings: ArrayList<Feeling>?,
        var feelingCount: Int = 0,
        var participateUserCount: Int = 0
) : Parcelable
