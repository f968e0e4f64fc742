/*
 * Bundles what is shown about an announcement's author (nickname, message, role, ongoing and
 * wanted activities, and user) into one Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * No property has a default, so callers must pass every argument, though each one may be null.
 */
@Parcelize
data class AnnouncementAuthorUser(var createTime: Long?,
                                  var msg: String?,
                                  var nickname: String?,
                                  var ongoingActivity: Activity?,
                                  var recentWantGoActivity: Activity?,
                                  var rl: Rl?,
                                  var role: Role?,
                                  var st: St?,
                                  var user: User?) : Parcelable
