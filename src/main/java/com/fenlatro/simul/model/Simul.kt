/*
 * Parcelable record with an id, a fixed simulVal and two mutable Int fields.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Simul(
    val id: String? = null,
    val simulVal: Int = 0,
    var isSimul: Int = 0,
    var curSimulVal: Int = 0
) : Parcelable
