/*
 * Immutable latitude and longitude pair that defaults to 0.0, 0.0 when built without arguments.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize//这里注意使用要导包同样也是kotlinx.android.parcel.Parcelize
data class Coordinate(val latitude:Double = 0.0, val longitude:Double = 0.0): Parcelable
