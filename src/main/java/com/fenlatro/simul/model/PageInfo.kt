/*
 * Holds one page's cursor state; @Parcelize generates the Parcelable code, so it can be passed in
 * a Bundle.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PageInfo(
        var curPageVal: String?,
        var direction: String?,
        var hasNextPage: Int = 0,
        var nextPageVal: String?,
        var size: Int = 0,
        var sortField: String?) : Parcelable
