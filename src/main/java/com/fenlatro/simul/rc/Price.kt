/*
 * Parcelable price holder for regular and third-party tickets, with helpers that turn the min and
 * max price into display text without a trailing ".0".
 */
package com.fenlatro.simul.rc

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * 价格
 */
@Parcelize
data class Price(val simulTicket:Int?=null,
                 var minPrice: Double? = null,
                 var maxPrice: Double? = null,
                 val ticketStatus:String? = null,
                 val thirdpartyTicket:Int=0,
                 var thirdpartyMinPrice:Double? =null,
                 var thirdpartyMaxPrice:Double? =null
):Parcelable{
    /**
     * For example, 120.0 becomes "120" and 120.5 stays "120.5". A null value produces the text
     * "null" because Double?.toString() is used.
     */
    fun maxPrice(): String =if(maxPrice.toString().endsWith(".0")) {
        maxPrice.toString().removeSuffix(".0")
    }else {
        maxPrice.toString()
    }
    fun minPrice(): String =if(minPrice.toString().endsWith(".0")) {
        minPrice.toString().removeSuffix(".0")
    }else {
        minPrice.toString()
    }


}
