/*
 * Parcelable value for one displayed item; every property defaults to null or zero except msg,
 * which each constructor call must supply, even as null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parceling code from the constructor properties.
 */
@Parcelize
data class View(
        val title: String? = null,
        val subTitle: String? = null,
        var content: String? = null,
        val subContent: String? = null,
        val thumbnails: List<Thumbnail>? = null,
        val thumbnail: Thumbnail? = null,
        val description: String? = null,
        val connectionStrength: Int? = null,
        var msg: String?,
        var isMsgHighlight: Int = 0,
        val id: String? = null,
        val footnote: String? = null,
        val header: Header? = null,
        val createTime: Long = 0L,
        var status: Int = 0
) : Parcelable
