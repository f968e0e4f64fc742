/*
 * Count defaults to zero and is set independently of the nullable user list.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import java.util.ArrayList

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PersonalCommonUserCount(
    var commonUserCount:Int=0,
    var commonUsers:ArrayList<PersonalCommonUser>?): Parcelable
