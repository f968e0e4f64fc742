/*
 * Parcelable holder of a nullable type string and a canSkip flag.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Action(var type:String?,
                  var canSkip: Boolean
                  ):Parcelable {
}
