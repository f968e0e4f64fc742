/*
 * Parcelable holder for optional notice text and a list of highlights.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Extra(
        val noticeText: String? = null,
        val highLights: List<HighLight>? = null
) : Parcelable
