/*
 * Parcelable bag of four nullable strings, each defaulting to null when omitted.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GParam(
    var g: String? = null,
    var h5: String? = null,
    var id: String? = null,
    var type: String? = null
) : Parcelable
