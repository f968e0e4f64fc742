/*
 * Parcelable record of twelve nullable strings describing a link: its URLs, title, platform,
 * author, thumbnail, type and icon.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Link(
    var id: String?,
    var url: String?,
    var platform: String?,
    var title: String?,
    var resourceUrl: String?,
    var authorName: String?,
    var shortUrl: String?,
    var thumbanailUrl: String?,
    var thumbnailOssKey: String?,
    var type: String?,
    var iconUrl: String?,
    var shortKey: String?
) : Parcelable
