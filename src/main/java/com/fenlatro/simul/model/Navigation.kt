/*
 * Holds one navigation target as a parcelable data class. Every constructor argument has a
 * default: null, or zero for isSimulPage.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties, so only those are written
 * and restored.
 */
@Parcelize
data class Navigation(
        var name: String? = null,
        var event: String? = null,
        var toPage: String? = null,
        var siteUrl: String? = null,
        var siteTitle: String? = null,
        val isSimulPage: Int = 0,
        var displayPosition: String? = null,
        var contentId: String? = null,
        var contentType: String? = null,
        var extra: Extra? = null,
        val action: String? = null
) : Parcelable
