/*
 * Describes an activity's ticket offer: its own tickets with limits and status, a price range, and
 * third-party platform tickets, all as one Parcelable whose nested classes parcel along with it.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TicketInfo(
    var activity: ActivityDetail? = null,
    var simulTickets: MutableList<SimulTicketEntity>? = null,
    var simulPriceRange: Price? = null,//门票价格区间
    var thirdpartyTickets: MutableList<ThirdpartyTicket>? = null//第三方票务
) : Parcelable {
    /**
     * Pairs a SimulTicket with userLimitCount, which reads as 0 rather than null when absent.
     */
    @Parcelize
    class SimulTicketEntity(
        var simulTicket: SimulTicket? = null,
        var userLimitCount: Int = 0,
        var status: String? = null
    ) : Parcelable

    /**
     * minPrice and maxPrice default to 0.0, so a missing price reads as zero, not null.
     */
    @Parcelize
    class ThirdpartyTicket(
        var id: String? = null,
        var platformName: String? = null,
        var platformId: String? = null,
        var minPrice: Double = 0.0,
        var maxPrice: Double = 0.0,
        var linkUrl: String? = null,
        var activityId: String? = null
    ) : Parcelable
}
