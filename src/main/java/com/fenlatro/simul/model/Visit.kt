/*
 * Carries five nullable, mutable strings about content and how it was shared, sent between Android
 * components through the generated Parcelable code.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Visit(
    var contentId: String? = null,
    var contentType: String? = null,
    var operateType: String? = null,
    var shareContentType: String? = null,
    var shareTarget: String? = null
) : Parcelable
