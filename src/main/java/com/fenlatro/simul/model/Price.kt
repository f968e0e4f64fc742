/*
 * Parcelable ticket price data holding an own and a third-party min/max range plus status, with
 * helpers that turn the own min and max into display strings.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Price(
    val simulTicket: Int? = null,
    var minPrice: Double? = null,
    var maxPrice: Double? = null,
    val ticketStatus: String? = null,
    val thirdpartyTicket: Int = 0,
    var thirdpartyMinPrice: Double? = null,
    var thirdpartyMaxPrice: Double? = null
) : Parcelable {


    // Formats the price without a trailing ".0" for whole values
    fun maxPrice(): String
    {
        // A null value becomes the string "null" and is returned unchanged; 25.0 gives "25", while
        // 25.5 stays "25.5".
        return if(maxPrice.toString().endsWith(".0")){
            maxPrice.toString().removeSuffix(".0")
        }else{
            maxPrice.toString()
        }
    }
    /**
     * Same trimming as maxPrice(), applied to minPrice.
     */
    fun minPrice(): String
    {
        return if(minPrice.toString().endsWith(".0")){
            minPrice.toString().removeSuffix(".0")
        }else{
            minPrice.toString()
        }
    }
}
