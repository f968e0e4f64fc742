package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 广告  轮番宣传
 */
@Parcelize
data class Banner(var id: String?,
                  var name: String?,
                  var text: String?,
                  var adUrl: String?) : Parcelable
