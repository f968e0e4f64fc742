/*
 * Parcelable wrapper around an optional User, which defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class UserBoxOffice(var user: User? = null): Parcelable
