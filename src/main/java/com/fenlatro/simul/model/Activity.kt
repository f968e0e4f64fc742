/*
 * Parcelable record of activity data whose showFormatTag turns the comma-separated tags string
 * into hash-prefixed labels.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Activity(var id: String? = null,
                    var name: String? = null,
                    var coverUrl: String? = null,
                    var beginTime: Long = 0,
                    var endTime: Long = 0,
                    var isFeatured: Boolean = false,
                    var featuredReason: String? = null,
                    var featureTag: String? = null,
                    var bannerUrl: String? = null,
                    var tags: String? = null,
                    var activityNo: String? = null,
                    var venueId: String? = null,
                    val simulCoupon: Int? = null,
                    var enable: Int? = null): Parcelable {

    /**
     * Never returns null: null or blank tags give "". A single tag "a" gives "#a" with no trailing
     * space. "a,b" gives "#a #b " with a trailing space, and empty pieces are kept, so "a,,b"
     * gives "#a # #b ".
     */
    fun showFormatTag(): String? {
        if (tags?.isBlank() != false) return ""
        if (tags?.contains(",") == false) {
            return "#$tags"
        } else {
            val r = StringBuilder()
            tags?.split(",")?.forEach {
                r.append("#")
                r.append(it)
                r.append(" ")
            }
            return r.toString()
        }
    }
}
