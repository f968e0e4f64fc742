/*
 * Parcelable container for optional config, rl, st and user parts, each defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PrivateInfo(
    var config: Config? = null,
    var rl: Rl? = null,
    var st: St? = null,
    var user: User? = null
): Parcelable
