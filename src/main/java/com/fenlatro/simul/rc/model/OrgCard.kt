/*
 * Nullable, mutable organization-card fields that all default to null, made Parcelable so a card
 * can be passed between Android components; showFormatTag renders the comma-separated tags as
 * hashtags.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrgCard(
    var id: String? = null,
    var name: String? = null,
    var logoUrl: String? = null,
    var coverUrl: String? = null,
    var vipLevel: Int? = null,
    var tags: String? = null,
    var type: Int? = null,
    var activityName: String? = null,
    var participateCount: Int? = null,
    var recentActivityCount: Int? = null,
    var latitude: Double? = null,
    var longitude: Double? = null
) : Parcelable {
    /**
     * Null or blank tags give "". A single tag "a" gives "#a" with no trailing space. "a,b" gives
     * "#a #b " with a trailing space, and the empty pieces in "a,,b" become a bare "#".
     */
    fun showFormatTag(): String? {
        return if (tags.isNullOrBlank()) {
            ""
        } else if (!tags!!.contains(",")) {
            "#$tags"
        } else {
            val sb = StringBuilder()
            tags!!.split(",").forEach {
                sb.append("#").append(it).append(" ")
            }
            sb.toString()
        }
    }
}
