/*
 * Parcelable pairing of a notice count, 0 by default, with a nullable NoticeItem list.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoticeData(
    var noticesCount: Int = 0,
    var notices: ArrayList<NoticeItem>?
) : Parcelable
