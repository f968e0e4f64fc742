/*
 * Parcelable data model of an activity whose tags are kept as one comma-separated string, which
 * showFormatTag renders as hashtag text.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Activity(var id: String?,
                         var name: String?,
                         var coverUrl: String?,
                         var tags: String?,
                         val simulCoupon: Int? = null,
                         var beginTime: Long? = 0,
                         var endTime: Long? = 0) : Parcelable {

    fun showFormatTag(): String? {
        // Null or blank tags give "", a single tag "a" gives "#a", and "a,b" gives "#a #b " with a
        // trailing space.
        return if (tags.isNullOrBlank()) "" else if (!tags!!.contains(",")) "#$tags" else {
            val s = StringBuilder()
            for (x in tags!!.split(",")) {
                s.append("#$x").append(" ")
            }
            s.toString()
        }
    }


}
