/*
 * Parcelable aggregate of a Gravity, Barea, ContributeUser list and Contribute, each nullable and
 * defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GravityInfo(
        var gravity: Gravity? = null,
        var barea: Barea? = null,
        var contributeUsers: MutableList<ContributeUser>? = null,
        var contribute: Contribute? = null
) : Parcelable
