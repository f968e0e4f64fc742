package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 统计数据: the counters attached to an activity, moment, group, user or ticket.
 * simulCount comes first, so St(1) means one simul; every count defaults to 0.
 */
@Parcelize
data class St @JvmOverloads constructor(
    var simulCount: Int = 0,
    var totalSimulVal: Int = 0,
    var simuledVal: Int = 0,
    var simuledCount: Int = 0,
    var simulItemCount: Int = 0,
    var commentCount: Int = 0,
    var replyCount: Int = 0,
    var feelingCount: Int = 0,
    var wantGoUserCount: Int = 0,
    var participateCount: Int = 0,
    var participateActivityCount: Int = 0,
    var memberCount: Int = 0,
    var allCount: Int = 0,
    // 粉丝
    var fansCount: Int = 0,
    var fansUserCount: Int = 0,
    var fansArtistCount: Int = 0,
    var fansVenueCount: Int = 0,
    var fansBrandCount: Int = 0,
    // 关注
    var followCount: Int = 0,
    var followUserCount: Int = 0,
    var followArtistCount: Int = 0,
    var followVenueCount: Int = 0,
    var followBrandCount: Int = 0,
    // 活动
    var commonInviteActivityCount: Int = 0,
    var notBeginActivityCount: Int = 0,
    var onGoingActivityCount: Int = 0,
    var hasNotBegunCount: Int = 0,
    var onGoingCount: Int = 0,
    var hasEndCount: Int = 0,
    // 订单
    var notPayCount: Int = 0,
    var notUseCount: Int = 0,
    var useCount: Int = 0,
    var pigeonCount: Int = 0,
    var refundCount: Int = 0,
    var orderCount: Int = 0,
    var saleTotalPrice: Double = 0.0,
    // 检票
    var allowCheckinCount: Int = 0,
    var allowPresentCount: Int = 0,
    var actualPresentCount: Int = 0,
    var remainCheckinCount: Int = 0,
    var checkinOrderCount: Int = 0,
    var toCheckinOrderCount: Int = 0,
    var checkinSuccessCount: Int = 0,
    // 结算
    var totalMedalCount: Int = 0, // 勋章
    var checkoutCount: Int = 0,
    var unCheckoutCount: Int = 0,
    var applyCheckoutCount: Int = 0
) : Parcelable
