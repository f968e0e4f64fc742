/*
 * Parcelable ticket record holding a platform, a link, an activity id and an optional price range,
 * with helpers that render each price as text.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Ticket(
        var id: String?,
        var platformName: String?,
        var platformId: String?,
        var minPrice: Double? = null,
        var maxPrice: Double? = null,
        var linkUrl: String?,
        var activityId: String?
) : Parcelable {
    fun maxPrice(): String {
        // Whole prices lose the suffix, so 120.0 gives "120" while 99.5 stays "99.5"; a null price
        // renders as the text "null".
        return if (maxPrice.toString().endsWith(".0")) {
            maxPrice.toString().removeSuffix(".0")
        } else {
            maxPrice.toString()
        }
    }

    fun minPrice(): String {
        return if (minPrice.toString().endsWith(".0")) {
            minPrice.toString().removeSuffix(".0")
        } else {
            minPrice.toString()
        }
    }
}
