/*
 * Wraps one nullable upload text in a Parcelable so it fits in a Bundle.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PublishEvent(
    var uploadText: String?
) : Parcelable
