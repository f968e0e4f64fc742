/*
 * Parcelable result data whose counters default to zero, with an optional sample user and list of
 * avatar strings.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
//send feeling success related data
data class FeelingPublishSuccess(
    var activitySequence: Int = 0,
    //common experience count
    var commonExpCount: Int = 0,
    var increaseCount: Int = 0,
    var strengthIncreaseCount: Int = 0,
    var commonExpSampleUser: CommonExpSampleUser? = null,
    var commonExpAvatars: MutableList<String>? = null
) : Parcelable {
    /**
     * nested Parcelable wrapping one nullable User.
     */
    @Parcelize
    data class CommonExpSampleUser(
        var user: User? = null
    ) : Parcelable
}
