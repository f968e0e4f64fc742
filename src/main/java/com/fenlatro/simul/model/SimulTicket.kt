/*
 * Parcelable ticket record where every field has a default, so an empty instance can be built and
 * filled in later.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * allowCheckinCount is a val, so only copy() or the constructor can set it.
 */
@Parcelize
data class SimulTicket(
    var  id :String? = null,
    var  activityId :String? = null,
    var  allowPresentCount : Int = 0,
    val  allowCheckinCount : Int = 0,
    var  ticketCount : Int = 0,
    var  ticketType :String? = null,
    var  ticketName :String? = null,
    var  ticketPrice : Double? = null,
    var  remainCount : Int = 0,
    var  beginTime : Long = 0,
    var  endTime : Long = 0,
    var  status : String? = null
): Parcelable
