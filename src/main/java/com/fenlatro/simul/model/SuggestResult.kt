/*
 * Parcelable message holding a nullable title, body and list of template ids, all defaulting to
 * null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SuggestResult (
    val msgContent: String? = null,
    val msgTitle: String? = null,
    val tmplIds: List<String>? = null
) : Parcelable
