/*
 * Parcelable pairing of an optional tag with an optional, replaceable Rl.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SelectTag(val tag: Tag? = null, var rl: Rl? = null) : Parcelable
