/*
 * Parcelable result with msg, a required Boolean result, and three optional read-only strings that
 * default to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CuteNewCommer(
        var msg: String?,
        var result: Boolean,
        val cuteNewCommerFootNote: String? = null,
        val cuteNewCommerBubble: String? = null,
        val cuteNewCommerMsg: String? = null
) : Parcelable
