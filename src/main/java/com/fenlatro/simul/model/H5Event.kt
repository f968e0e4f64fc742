/*
 * Parcelable, mutable carrier pairing an event string with a Navigation, a Tag and an image URL.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class H5Event(
    var event: String?,
    var data: Navigation?,
    var uploadText: Tag?,
    var imageUrl: String?
) : Parcelable
