/*
 * Mutable Parcelable media record with id, type, URLs, size, duration and orientation; numeric
 * fields default to zero.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Cover(
        var id: String?,
        var type: String?,
        var url: String?,
        var thumbnailUrl: String?,
        var width: Int = 0,
        var height: Int = 0,
        var duration: Int = 0,
        var orientation: Int = 0
) : Parcelable
