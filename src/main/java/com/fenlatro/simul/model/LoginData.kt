/*
 * Parcelable login result holding a token plus User, Action and Privilege values, each defaulting
 * to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class LoginData(
    var token: String? = null,
    var user: User? = null,
    var action: Action? = null,
    var privilege: Privilege? = null
) : Parcelable
