/*
 * Holds one notice as a Parcelable record with nullable fields; status is 0 unless given.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Notice(
    var id: String?,
    var type: String?,
    var content: String?,
    var contentId: String?,
    var contentType: String?,
    var createTime: Long?,
    var status: Int = 0
) : Parcelable
