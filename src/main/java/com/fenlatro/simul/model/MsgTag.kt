/*
 * Parcelable tag holding a name, text and background colors, and sendBubble and reviceBubble
 * Bubble values.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MsgTag(
    var id: String?,
    var name: String?,
    var textColor: String?,
    var backgroundColor: String?,
    var sendBubble: Bubble?,
    var reviceBubble: Bubble?
) : Parcelable{
    // Tags are identified by id only
    override fun equals(other: Any?): Boolean {
        if (other is MsgTag) {
            return id == other.id
        } else {
            return false
        }

    }

    override fun hashCode(): Int {
        // Two tags with null ids are equal and both hash to 0, which keeps hashCode consistent
        // with equals.
        return id?.hashCode() ?: 0
    }
}
