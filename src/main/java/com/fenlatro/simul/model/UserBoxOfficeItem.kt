/*
 * Bundles a box-office user, a count and optional order items into one Parcelable data value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Defaults of null and zero let callers build an item with no arguments.
 */
@Parcelize
data class UserBoxOfficeItem(
        /**
         * 用户信息
         */
        var user: UserBoxOffice? = null,
        /**
         * 数字
         */
        var count: Int = 0,
        val orderItems: List<OrderItem>? = null
) : Parcelable
