package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * @description: 商家实体
 **/
@Parcelize
data class Brand(
    var id: String?,
    var logo: String?,
    var name: String?,
    var vipLevel: Int = 0,
    var vipTitle: String?,
    var abstractInfo: String?,
    var province: String?,
    var city: String?,
    var cityCode: String?,
    var detailTitle: String?,
    var userId: String?,
    var type: String?,
    var cover: Cover?,
): Parcelable
