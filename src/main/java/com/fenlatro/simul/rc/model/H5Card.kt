/*
 * Carries a title, link and cover image URL, each defaulting to null, as a Parcelable.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class H5Card(
    var title: String? = null,
    var url: String? = null,
    var coverUrl: String? = null
) : Parcelable
