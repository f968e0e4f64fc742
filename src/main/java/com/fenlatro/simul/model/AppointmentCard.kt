package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 应约卡
 */
@Parcelize
data class AppointmentCard(
        var cardType: String? = null,
        var user: UserProfile? = null,
        var momentList: List<Moment>? = null,
        var activityList: List<ActivityDetail>? = null) : Parcelable
