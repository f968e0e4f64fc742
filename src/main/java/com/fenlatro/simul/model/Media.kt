package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Width, height and rotate default to zero; orientation has no default and must be passed.
 */
@Parcelize
data class Media(
        var id: String?,
        var type: String?,
        var url: String?,
        var thumbnailUrl: String?,
        var width: Int = 0,
        var height: Int = 0,
        var duration: String? = null,
        var orientation: String?,
        var key: String? = null,
        var rotate: Int = 0
) : Parcelable {
    /** An empty media, filled in by the cover screen for each picked file. */
    constructor() : this(null, null, null, null, orientation = null)
}
