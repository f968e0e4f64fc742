/*
 * Parcelable config entry, with backticks around `val` because val is a Kotlin keyword, and every
 * field defaulting to zero or null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContributeConfig(var `val`: Int = 0, var name: String? = null, var categoryName:String? = null, var type: String? = null, var order:Int = 0):Parcelable
