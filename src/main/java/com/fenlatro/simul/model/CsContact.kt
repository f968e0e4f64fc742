/*
 * Pairs a required Contact with an optional User as a Parcelable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CsContact(
		var user: User?,
		var contact: Contact
) : Parcelable
