/*
 * Parcelable pairing of a nullable User with a consume count and amount, all defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TopConsumer(
        val user: User? = null,
        val consumeCount: Int? = null,
        val consumeAmount: Double? = null
) : Parcelable
