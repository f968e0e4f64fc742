/*
 * Parcelable bundle collecting an activity, order and simul tickets, two St values, a user, a
 * message title and content, and a result.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TicketCheckInfo(
        var activity: ActivityDetail? = null,
        var orderTicket: OrderTicket? = null,
        val orderTicketSt: St? = null,
        var simulTicket: SimulTicket? = null,
        var activityTicketSt: St? = null,
        var user: UserBoxOffice? = null,
        var msgTitle: String? = null,
        var msgContent: String? = null,
        var result: String?
) : Parcelable
