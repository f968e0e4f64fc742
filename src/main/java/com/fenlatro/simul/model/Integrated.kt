/*
 * Groups TemplateView lists into seven nullable categories that Parcelize can pass between Android
 * components; an absent category stays null, not empty.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Integrated(
    val bestMatch: List<TemplateView>? = null,
    val activities: List<TemplateView>? = null,
    val ugc: List<TemplateView>? = null,
    val artists: List<TemplateView>? = null,
    val venues: List<TemplateView>? = null,
    val brands: List<TemplateView>? = null,
    val users: List<TemplateView>? = null
) : Parcelable
