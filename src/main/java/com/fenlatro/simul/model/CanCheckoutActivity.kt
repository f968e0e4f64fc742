/*
 * Parcelable pairing of an activity with a checkout reminder navigation; only the activity can be
 * reassigned.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CanCheckoutActivity(
        val checkoutRemindNavigation: Navigation? = null,
        var activity: Activity? = null
        ) : Parcelable
