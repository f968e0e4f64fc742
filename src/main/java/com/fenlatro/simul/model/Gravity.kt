/*
 * Parcelable holder of an integer gravityVal and contributeCount, both defaulting to zero.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Gravity(
        var gravityVal: Int = 0,
        var contributeCount: Int = 0
) : Parcelable
