/*
 * Bundles a nullable user with two nullable activities and further optional records, every
 * property defaulting to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class PersonalCommonUser(var user:User?=null, var recentWantGoActivity:Activity?=null,
                         var ongoingActivity:Activity?=null,var rl:Rl?=null,
                         var st: St?=null,var view: View?=null,var createTime:Long?=null):
    Parcelable{}
