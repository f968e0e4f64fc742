/*
 * Parcelable wrapper for a nullable message, which has no default value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ToastMsg(
        var msg: String?
) : Parcelable
