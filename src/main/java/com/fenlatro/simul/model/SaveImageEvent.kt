/*
 * Parcelable carrier for an image URL that may be null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SaveImageEvent(var imageUrl: String?) : Parcelable
