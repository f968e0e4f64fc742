package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * @description: banner
 **/

@Parcelize
data class BannerItem (
    var banner: Banner?,
    var navigation: Navigation?,
): Parcelable
