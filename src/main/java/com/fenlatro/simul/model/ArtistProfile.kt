/*
 * Bundles an artist's record with its user, media, followers, activities, tags and ranking data
 * into one nullable-field value that Android can write to a Parcel.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes only primary-constructor properties, so each field type must itself be
 * parcelable; every default is null, and rlView and view can only be set at construction.
 */
@Parcelize
data class ArtistProfile(var artist: Artist? = null,
                         var user: User? = null,
                         var media: ArrayList<Media>? = null,
                         var followers: ArrayList<UserItem>? = null,
                         var activities: ArrayList<Activity>? = null,
                         var featuredActivities: ArrayList<FeaturedActivity>? = null,
                         var tags: ArrayList<Tag>? = null,
                         var st: St? = null,
                         var rl: Rl? = null,
                         var recentRecommendActivity: Activity? = null,
                         var ranklist: Ranklist? = null,
                         val rlView: View? = null,
                         val view: View? = null,
                         var pinyin: String? = null) : Parcelable
