/*
 * Bundles eight optional Navigation slots, such as header, notice and toast, into one parcelable
 * value; unset slots stay null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize can write these fields because Navigation is Parcelable too.
 */
@Parcelize
data class NavigationSuite(
        val headerNavigation: Navigation? = null,
        val noticeNavigation: Navigation? = null,
        val toastNavigation: Navigation? = null,
        val thumbnailNavigation: Navigation? = null,
        val navigation: Navigation? = null,
        val liveLiftNavi: Navigation? = null,
        val viewNavigation: Navigation? = null,
        val userNavi: Navigation? = null
) : Parcelable
