/*
 * Carries a URL with the id and type of shared content; no field has a default, so all three must
 * be passed, even when null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Share constructor(
    var url: String?,
    var contentId: String?,
    var contentType: String?
) : Parcelable
