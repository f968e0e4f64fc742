/*
 * Carries search filters such as location, keyword, time window, status, tag, content and user;
 * @Parcelize makes it Parcelable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The String fields have no defaults, so callers must pass each one, even if only as null.
 */
@Parcelize
data class Params(
      var cityCode: String?,
      var keyword: String?,
      var latitude: Double = 0.0,
      var longitude: Double = 0.0,
      var fromTimestamp: Long = 0L,
      var toTimestamp: Long = 0L,
      var status: String?,
      var tagId: String?,
      var activityStatus: String?,
      var contentId: String?,
      var contentType: String?,
      var userId: String?) : Parcelable
