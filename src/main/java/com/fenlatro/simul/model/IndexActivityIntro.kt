/*
 * Immutable Parcelable holding category, title and content text plus thumbnail strings, every
 * field nullable and defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class IndexActivityIntro(
        val category: String? = null,
        val title: String? = null,
        val content: String? = null,
        val thumbnails: List<String>? = null): Parcelable {
}
