/*
 * A Parcelable record bundling a nullable Rl with optional user, activity and list data.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Every parameter except rl defaults to null, so callers may pass rl alone.
 */
@Parcelize
data class Relation(
    var rl: Rl?,

    var user: User?=null,
    var commonExp: CommonExp?=null,
    var commonWantGo: CommonWantGo?=null,
    val commonFollowArtist: CommonFollowArtist?=null,
    val commonFollowBUsers: List<String>?=null,
    val commonTag: CommonTag?=null,
    val honorUsers: List<User>?=null,
    val lastActivity: Activity?=null,
    val followBUsers: List<String>?=null
) : Parcelable
