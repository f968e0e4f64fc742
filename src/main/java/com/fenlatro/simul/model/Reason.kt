/*
 * Parcelable record of four nullable, mutable strings, with its parceling code generated by
 * @Parcelize.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Reason(
    var id: String?,
    var name: String?,
    var msg: String?,
    var type: String?
) : Parcelable
