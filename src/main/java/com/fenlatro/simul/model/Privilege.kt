/*
 * Parcelable holder for one nullable maxSimulVal, which has no default, so callers must pass it,
 * even as null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Privilege(
    var maxSimulVal: Int?
) :
    Parcelable
