/*
 * Holds a chat notice's type and skip flag; @Parcelize generates its Parcelable code so it can
 * travel in intents or bundles.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ChatNotice(
    var type: String?,
    var canSkip: Boolean // 是否跳过
) : Parcelable
