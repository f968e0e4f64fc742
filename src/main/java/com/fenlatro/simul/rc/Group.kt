/*
 * Holds a chat group's details so they can be passed between Android components; @Parcelize
 * generates the parcel code, and the times and counts default to zero.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Group(var id:String?, var name:String?, var logo:String?, var createTime:Long = 0, var dismissTime:Long = 0,
                 var memberCount:Int? = 0, var enable:Int = 0,
                 var activityId:String?,
                 var groupNickname:String?): Parcelable
