/*
 * Parcelable wrapper around one optional St, which defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class StEntity(
    var st: St? = null
): Parcelable
