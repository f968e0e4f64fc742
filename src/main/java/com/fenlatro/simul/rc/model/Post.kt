/*
 * Parcelable post record; every field is nullable but has no default, so each must be passed to
 * the constructor.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Post(
    var id: String?,
    var content: String?,
    var thumbnailUrl: String?,
    var duration: Float?,
    var emotion: String?,
    var type: String?
) : Parcelable
