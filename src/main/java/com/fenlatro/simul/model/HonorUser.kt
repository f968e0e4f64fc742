/*
 * Parcelable non-data class tying a nullable UserItem to a nullable Honor, so equality is by
 * reference.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class HonorUser(
        var user: UserItem? = null,
        var honor: Honor? = null

): Parcelable
