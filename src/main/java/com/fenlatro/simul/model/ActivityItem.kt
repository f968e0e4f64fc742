/*
 * Holds one activity entry as a Parcelable value, joining its series, tags, followed users and
 * related series activity items.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property defaults to null, so the class can be built with no arguments.
 */
@Parcelize
data class ActivityItem(var series: Series? = null,
                   var st: St? = null,
                   var tags: ArrayList<Tag>? = null,
                   var followUsers: ArrayList<User>? = null,
                   var allInstance: ArrayList<SeriesActivityItem>? = null,
                   var hitInstance: SeriesActivityItem? = null): Parcelable
