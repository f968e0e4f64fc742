/*
 * Wraps a nullable wxId in a Parcelable so it can be passed through a Parcel.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Contact(var wxId: String?) : Parcelable
