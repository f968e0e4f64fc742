/*
 * Holds version details, text messages and update flags in one Parcelable record.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * No field has a default, so every argument, null included, must be passed.
 */
@Parcelize
data class VersionInfo (
    var lastestVersion: String?,
    var lastestBuild: Int?,
    var msg: String?,
    var title: String?,
    var content: String?,
    var downloadUrl: String?,
    var forceUpdate: Int?,
    var needUpdate: Int?
) : Parcelable
