/*
 * Parcelable record of an activity; showFormatTag turns its comma-separated tags into hashtag
 * text.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Activity(
        var id: String?,
        var name: String?,
        var coverUrl: String?,
        var tags: String?,
        val simulCoupon: Int? = null,
        var beginTime: Long? = 0,
        var endTime: Long? = 0
) : Parcelable {

    /**
     * For example, "a,b" gives "#a #b " with a trailing space, "a" gives "#a", and null or blank
     * tags give "".
     */
    fun showFormatTag(): String? {
        tags?.let {
            if (it.isBlank()) {
                return ""
            } else if (!it.contains(",")) {
                return "#$it"
            } else {
                val stringBuilder: StringBuilder = StringBuilder()
                for (str in it.split(",")) {
                    stringBuilder.append("#").append(str).append(" ")
                }
                return stringBuilder.toString()
            }
        }
        return ""
    }

}
