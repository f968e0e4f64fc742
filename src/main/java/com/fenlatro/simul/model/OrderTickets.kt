/*
 * Holds a nullable list of ticket pairs plus nullable needPay, parcelled together.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrderTickets(
        val orderTicketVos: List<OrderTicketVo>? = null,
        val needPay: Boolean? = null
) : Parcelable
