/*
 * Parcelable model carrying one optional type string, which defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Template(
    val type: String? = null
) : Parcelable
