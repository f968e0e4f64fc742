/*
 * Parcelable holder of a tag count and tag list, with a method that joins tag names into one
 * string.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommonTag(
    val commonTagCount: Int = 0,
    val commonTags: MutableList<Tag>? = null) : Parcelable {
    fun showFormatTag() : String {
        var builder = StringBuilder()
        commonTags?.forEach() {
            // Tags named a and b give "#a、#b、", keeping the separator after the last; a null list
            // appends nothing.
            builder.append("#" + it.name + "、")
        }
        return builder.toString()
    }
}
