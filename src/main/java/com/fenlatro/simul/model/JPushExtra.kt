/*
 * Parcelable holder pairing a nullable event string with a Navigation value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class JPushExtra(
    var event: String?,
    var navigation: Navigation?
) : Parcelable
