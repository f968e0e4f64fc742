/*
 * A Parcelable QR code record made of four nullable strings; none has a default, so the
 * constructor needs all four.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class QrCode(
    /**
     * 二维码id
     */
    var id: String?,
    /**
     * 类型
     */
    var type: String?,
    /**
     * url地址
     */
    var url: String?,
    /**
     * 内容url
     */
    var contentUrl: String?
) : Parcelable
