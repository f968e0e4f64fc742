/*
 * Holds a parcelable price range for this app's tickets and third-party tickets, and turns the
 * app's own minimum and maximum into text without a trailing whole-number decimal.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Price (
    val simulTicket : Int? = null,
    var minPrice : Double? = null,
    var maxPrice : Double? = null,
    val ticketStatus : String? = null,
    val thirdpartyTicket: Int = 0,
    var thirdpartyMinPrice: Double? = null,
    var thirdpartyMaxPrice: Double? = null
) : Parcelable {
    /**
     * Removes only a trailing ".0", so 25.0 gives "25" and 25.5 stays "25.5". A null value gives
     * the text "null".
     */
    fun maxPrice(): String {
        return if (maxPrice.toString().endsWith(".0"))
            maxPrice.toString().removeSuffix(".0")
        else
            maxPrice.toString()
    }
    fun minPrice(): String {
        return if (minPrice.toString().endsWith(".0"))
            minPrice.toString().removeSuffix(".0")
        else
            minPrice.toString()
    }
}
