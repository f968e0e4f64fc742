/*
 * Holds order price amounts and formats each as text without a trailing ".0" for whole values.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrderPrice(
    var totalPrice: Double = 0.0,
    val originTotalPrice: Double = 0.0,
    val couponPrice: Double = 0.0,
    val needPay: Boolean = false
) : Parcelable {

    /**
     * Double.toString gives "5.0" for 5.0, which becomes "5"; 5.5 stays "5.5".
     */
    fun couponPrice(): String {
        return if (couponPrice.toString().endsWith(".0")) couponPrice.toString().removeSuffix(".0") else couponPrice.toString()
    }

    fun originTotalPrice(): String {
        return if (originTotalPrice.toString().endsWith(".0")) originTotalPrice.toString().removeSuffix(".0") else originTotalPrice.toString()
    }

    /**
     * Unlike the other amounts, totalPrice is a var, so this reflects any later assignment.
     */
    fun totalPrice(): String {
        return if (totalPrice.toString().endsWith(".0")) totalPrice.toString().removeSuffix(".0") else totalPrice.toString()
    }

}
