/*
 * Parcelable post tied to a user and an activity; every field is nullable, but none has a default,
 * so each must be passed.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Post(var id: String?, var content: String?, var createTime: Long?,
                var userId: String?, var activityId: String?, var emotion: String?,
                var zenvanex: String?, var type: String?,var media:List<Media>?):Parcelable{}
