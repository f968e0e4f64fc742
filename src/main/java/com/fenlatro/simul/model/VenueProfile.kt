/*
 * Groups a venue with its user, media, followers, activities and featured activities into one
 * Parcelable record.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class VenueProfile(
    var venue : Venue?,
    var user : User?,
    var media : ArrayList<Media>?,
    var followers : ArrayList<UserItem>?,
    var activities : ArrayList<Activity>?,
    var featuredActivities: ArrayList<FeaturedActivity>?,
    var distance : Double = 0.0,
    var st : St?,
    var rl: Rl?
) : Parcelable
