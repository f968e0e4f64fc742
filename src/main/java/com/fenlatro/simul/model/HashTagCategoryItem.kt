/*
 * Parcelable pairing of a Category with its HashTagItem list; either may be null.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HashTagCategoryItem(
    val category: Category? = null,
    val hashtags: List<HashTagItem>? = null
) : Parcelable
