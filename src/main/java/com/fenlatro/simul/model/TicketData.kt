/*
 * Bundles an activity with its tickets, status, checkout time, ticket state, proUrl and proPic
 * into one Parcelable; @Parcelize generates the parceling, and every field defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TicketData(
    var activity: ActivityDetail? = null,
    var simulTickets: MutableList<SimulTicket>? = null,//门票
    var status: String? = null,
    val canCheckoutTime: Long? = null,//可结算时间
    var activityTicketSt: St? = null,//活动门票状态
    val proUrl: String? = null,
    val proPic: String? = null,
) : Parcelable
