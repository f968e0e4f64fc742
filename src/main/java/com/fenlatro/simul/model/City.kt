/*
 * Describes one city by its name and code, with an optional hot marker and its pinyin.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The hot marker is a nullable String, not a Boolean, and defaults to null like pinyin.
 */
@Parcelize
data class City(
    // 城市名
    var name: String?,
    // 城市编码
    var cityCode: String?,
    // 是否热门
    var hot: String? = null,
    // 拼音
    var pinyin: String? = null
) : Parcelable
