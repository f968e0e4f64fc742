/*
 * Parcelable holder pairing a nullable result flag and message with an optional OrderContact, all
 * defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrderContactMsg(
        val result: Boolean? = null,
        val msg: String? = null,
        val orderContact: OrderContact?=null
) : Parcelable
