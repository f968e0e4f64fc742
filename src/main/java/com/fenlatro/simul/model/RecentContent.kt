/*
 * Immutable Parcelable model whose three nullable parts default to null, so callers may omit any.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RecentContent(

    val navigationSuite: NavigationSuite? = null,

    val view: View? = null,

    val template: Template? = null

) : Parcelable
