/*
 * Pairs a text with a tag, both nullable, in a Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class GeneralReason(var text: String?, var tag: String?) :
    Parcelable
