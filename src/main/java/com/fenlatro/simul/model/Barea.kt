package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * @description: 专场
 **/
@Parcelize
data class Barea (
    var title: String? = null,
    var introduction: String? = null
): Parcelable
