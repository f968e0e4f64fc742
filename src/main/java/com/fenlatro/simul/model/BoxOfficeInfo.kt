package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * @description: 演出订单提交-信息
 **/
@Parcelize
data class BoxOfficeInfo(
    var  activity : ActivityDetail? = null,
    var  status : String? = null,
    var  checkout : String? = null,
    var  activityTicketSt : St? = null,
): Parcelable
