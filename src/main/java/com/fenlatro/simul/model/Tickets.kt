/*
 * Parcelable holder for a URL with content id and type, all nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Tickets(
        var url: String? = null,
        var contentId: String? = null,
        var contentType: String? = null
): Parcelable
