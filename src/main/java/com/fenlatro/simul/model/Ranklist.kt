/*
 * Parcelable model pairing an optional Navigation with a nullable, mutable list of UserItem
 * entries.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Ranklist(
    var navigation: Navigation?,
    var users: ArrayList<UserItem>?
) : Parcelable
