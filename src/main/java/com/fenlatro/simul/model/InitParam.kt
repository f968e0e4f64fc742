/*
 * Immutable Parcelable non-data class holding a nullable Tag and day string, both defaulting to
 * null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class InitParam(
        val tag: Tag? = null,
        val day: String? = null
): Parcelable
