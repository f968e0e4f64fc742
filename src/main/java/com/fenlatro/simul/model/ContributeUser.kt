/*
 * Pairs a UserItem with its Contribute; as a plain class, its equality and toString are
 * identity-based.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class ContributeUser(var user: UserItem? = null, var contribute: Contribute? = null): Parcelable
