/*
 * Immutable order confirmation result that, unlike the other models here, is not Parcelable; every
 * field is nullable and defaults to null.
 */
package com.fenlatro.simul.model

data class ConfirmOrderMsg(
        val result: Boolean? = null,
        val msg: String? = null,
        val orderId: String? = null,
        val subject: String? = null,
        val totalPrice: Double? = null,
        val needPay: Boolean? = null
        )
