/*
 * Parcelable wrapper holding one mutable text value, null by default.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Keyword(
    var text: String? = null
) : Parcelable
