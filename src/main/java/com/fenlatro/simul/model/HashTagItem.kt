/*
 * Parcelable, mutable bundle of a HashTag with its St and Navigation, all nullable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HashTagItem(
    var hashtag: HashTag? = null,
    var st: St? = null,
    var navigation: Navigation? = null
) : Parcelable
