/*
 * Parcelable item of four optional parts, each null unless supplied at construction.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoticeItem(
    val extra: Extra? = null,
    val view: View? = null,
    val navigationSuite: NavigationSuite? = null,
    val template: Template? = null
): Parcelable
