/*
 * A Parcelable record of one group member, in which every field defaults to null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Only name is read-only.
 */
@Parcelize
data class GroupMember (
    var id: String? = null,
    var avatar: String? = null,
    val name : String? = null,
    var nickname: String? = null,
    var roleName: String? = null,
    var roleType: String? = null,
    var createTime: Long? = null
): Parcelable
