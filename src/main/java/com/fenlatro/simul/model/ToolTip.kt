/*
 * Parcelable holder of optional tooltip text; ToolTip() leaves text null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ToolTip(
        var text: String? = null): Parcelable
