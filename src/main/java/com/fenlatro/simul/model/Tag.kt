/*
 * Parcelable tag model whose equality and hash use only id and name, so differing coverUrl or
 * priority never break a match.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Tag(
    val id: String? = null,
    val name: String? = null,
    val coverUrl: String? = null,
    val priority: Int? = 0
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        var equal = false
        if (other is Tag) {
            equal = id == other.id && name == other.name
        }
        return equal
    }

    override fun hashCode(): Int {
        // A null id or name counts as 0, so a tag with both null hashes to 0.
        return 31 * (id?.hashCode() ?: 0) + (name?.hashCode() ?: 0)
    }
}
