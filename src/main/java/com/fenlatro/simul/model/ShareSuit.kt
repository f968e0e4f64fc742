/*
 * Bundles tickets with a copy-share URL; both default to null, so either may be absent.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShareSuit(
    var tickets: Tickets? = null,
    val copyShareUrl: String? = null
) : Parcelable
