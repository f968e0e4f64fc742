/*
 * Parcelable, mutable counters, contributeVal and honorCount, each starting at zero.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Honor(
    var contributeVal: Int = 0,
    var honorCount: Int = 0
) : Parcelable
