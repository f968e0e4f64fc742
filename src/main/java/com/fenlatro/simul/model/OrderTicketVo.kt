/*
 * Pairs an OrderTicket with an St value, both nullable, parcelled together.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OrderTicketVo(
        var orderTicket: OrderTicket? = null,
        var orderTicketSt: St? = null
) : Parcelable
