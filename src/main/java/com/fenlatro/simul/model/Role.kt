/*
 * Parcelable name-and-type pair; both fields are nullable and mutable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Role(
    var name: String? = null, var type: String? = null
) : Parcelable
