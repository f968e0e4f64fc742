/*
 * Groups nine nullable, mutable parts of a group's data into one Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * The generated parceling covers only the constructor properties.
 */
@Parcelize
data class GroupInfo(
    var activity: Activity?,
    var admins: ArrayList<Member>?,
    var announcement: Announcement?,
    var announcementAuthorUser: AnnouncementAuthorUser?,
    var config: Config?,
    var group: Group?,
    var role: Role?,
    var st: St?,
    var venue: Venue?
) : Parcelable
