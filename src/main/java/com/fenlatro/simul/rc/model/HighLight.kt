/*
 * Pairs a highlight text with a Navigation; both are read-only and default to null, so HighLight()
 * is valid.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import com.fenlatro.simul.model.Navigation
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HighLight(
    val highLightText: String? = null,
    val navigation: Navigation? = null
) : Parcelable
