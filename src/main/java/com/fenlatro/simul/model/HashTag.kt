package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HashTag(
    val id: String? = null,
    val name: String? = null,
    val coverUrl: String? = null
) : Parcelable {
    // Two tags are equal when id and name match; coverUrl is ignored.
    override fun equals(other: Any?): Boolean {
        return if (other is HashTag) {
            id == other.id && name == other.name
        } else {
            false
        }
    }

    /**
     * Hashes only id and name to stay consistent with equals; null fields count as 0.
     */
    override fun hashCode(): Int {
        return 31 * (id?.hashCode() ?: 0) + (name?.hashCode() ?: 0)
    }

}
