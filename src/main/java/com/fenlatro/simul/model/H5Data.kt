/*
 * A Parcelable set of page fields, each defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Only to cannot be reassigned.
 */
@Parcelize
data class H5Data(
    var title: String? = null,
    var coverUrl: String? = null,
    var introduction: String? = null,
    var url: String? = null,
    var type: String? = null,
    val to: String? = null
): Parcelable
