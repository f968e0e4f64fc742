/*
 * Parcelable pairing of one user profile with a list of appointment cards; both fields default to
 * null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AppointmentCards(
        var user: UserProfile? = null,
        var appointmentCards: List<AppointmentCard>? = null) : Parcelable
