/*
 * Holds a Parcelable feeling record tied to a user and an activity.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every field defaults to null, so partly filled instances are allowed.
 */
@Parcelize
data class Feeling(
    val id: String? = null,
    val content: String? = null,
    val createTime: Long? = null,
    val userId: String? = null,
    val activityId: String? = null,
    val emotion: String? = null,
    val zenvanex: String? = null,
    val type: String? = null,
    val media: List<Media>? = null
): Parcelable
