/*
 * Parcelable holder pairing a nullable type string with nullable user, feeling, post and St
 * references.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SimulPreview(
    var type: String?,
    var user: User?,
    var simuledUser: User?,
    var simuledFeeling: FeelingPreview?,
    var simuledPost: PostPreview?,
    var st: St?
): Parcelable
