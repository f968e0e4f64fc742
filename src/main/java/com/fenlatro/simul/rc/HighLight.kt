/*
 * Pairs an optional highlight text with an optional Navigation, both null by default, as a
 * Parcelable.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable
import com.fenlatro.simul.model.Navigation
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HighLight(val highLightText: String? = null, val navigation: Navigation? = null): Parcelable
