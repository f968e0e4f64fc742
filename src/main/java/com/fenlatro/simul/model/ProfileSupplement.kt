/*
 * Parcelable bundle of four nullable Int fields and a nullable Long lastTipTime, all defaulting to
 * null; only lastTipTime cannot be reassigned.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProfileSupplement(

    var basicInfo: Int? = null,

    var additionalInfo: Int? = null,

    val lastTipTime: Long? = null,

    var signInfo: Int? = null,

    var tipCount: Int? = null

) : Parcelable
