/*
 * Pairs a nullable path with a Long time in a Parcelable.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * VideoEditInfo() gives a null path and time 0.
 */
@Parcelize
data class VideoEditInfo(
    var path : String? = null,
    var time : Long = 0L
) : Parcelable
