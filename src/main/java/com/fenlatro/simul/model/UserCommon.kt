/*
 * Groups a user's activity count, a start time, the activities themselves and custom tags into one
 * Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The count and the activity list are separate fields, so nothing here keeps them in step.
 */
@Parcelize
data class UserCommon(
        /**
         * 所有参与的活动个数
         */
        val commonActivityCount: Int = 0,
        /**
         * 开始时间
         */
        val beginTime: Long = 0L,
        /**
         * 所有参与的活动
         */
        val commonActivities: List<Activity>? = null,
        /**
         * 用户自定义标签
         */
        val tags: List<String>? = null
) : Parcelable
