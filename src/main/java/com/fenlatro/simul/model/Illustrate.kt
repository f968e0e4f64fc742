/*
 * Immutable Parcelable pairing an optional Template with an optional View, both defaulting to
 * null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Illustrate(
        val template: Template? = null,
        val view: View? = null
): Parcelable
