/*
 * Parcelable payment parameters as seven nullable strings without defaults, so each must be
 * passed; backticks let the keyword package be a property name.
 */
package com.fenlatro.simul.model

import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

@Parcelize
data class WxPayParam(
    var `package`: String?,
    var appid: String?,
    var sign: String?,
    var partnerid: String?,
    var prepayid: String?,
    var noncestr: String?,
    var timestamp: String?
) : Parcelable
