/*
 * Parcelable pair of a download URL and a nullable Int needUpdate value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ZenvanexVersionInfo(var downloadUrl: String?, var needUpdate: Int?) : Parcelable
