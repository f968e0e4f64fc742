/*
 * Plain data holder for user fields that Android can pass between components as a Parcelable.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property defaults to null, so UserCard() with no arguments is valid.
 */
@Parcelize
data class UserCard(
    var id: String? = null,
    var name: String? = null,
    var avatarUrl: String? = null,
    var coverUrl: String? = null,
    var vipTitle: String? = null,
    var sex: Int? = null,
    var sexLight: Int? = null,
    var vipLevel: Int? = null,
    var sign: String? = null,
    var albumSize: Int? = null,
    var template: String? = null,
    var blur: Int? = null
) : Parcelable
