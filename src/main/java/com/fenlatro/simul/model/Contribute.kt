/*
 * Parcelable contribution record whose no-argument form holds value 0, level 0 and a null title.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Contribute(var contributeVal: Int = 0, var honorLevel: Int = 0, var honorTitle:String? = null) : Parcelable
