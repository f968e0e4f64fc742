/*
 * Parcelable id and name pair; both default to null, so Category() works.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Category (
    val id: String? = null,
    val name: String? = null
): Parcelable
