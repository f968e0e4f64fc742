/*
 * Parcelable pairing a nullable Honor with a nullable HonorUser list, both defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HonorInfo(
        var honor: Honor? = null,
        var honorUsers: List<HonorUser>? = null
): Parcelable
