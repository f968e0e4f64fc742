/*
 * Splits cities into a full list and a hot list.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Either list may be null, which is distinct from an empty list.
 */
@Parcelize
data class CityBucket(
    // 全量
    val all: List<City>? = null,
    // 热门
    val hot: List<City>? = null
) : Parcelable
