/*
 * Parcelable settings: nullable Int mute and stickie values default to 0, and both nickname
 * strings default to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Config(
    var mute : Int? = 0,
    var stickie : Int? = 0,
    var myGroupNickName : String? = null,
    var targetpNickName : String? = null
) : Parcelable
