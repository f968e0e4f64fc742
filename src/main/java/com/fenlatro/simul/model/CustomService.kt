/*
 * Parcelable holder of csText, csType and a Navigation, each mutable and null by default.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CustomService(
        var csText: String? = null,
        var csType: String? = null,
        var navigation: Navigation? = null) : Parcelable
