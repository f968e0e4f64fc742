/*
 * Parcelable contact record whose equality and hashing use only id, so contacts sharing an id
 * match even when name or phone differ.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 联系人实体对象
 */
@Parcelize
data class OrderContact(
    val id: String? = null,
    val identifyId: String? = null,
    val identifyType: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val userId: String? = null,
    val userType: Int? = null,
    val defaultContact: Int? = null
) : Parcelable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null and subclasses fail this class check.
        if (other?.javaClass != OrderContact::class.java) {
            return false
        }
        return id == (other as OrderContact).id
    }

    override fun hashCode(): Int {
        // Null id hashes to 0.
        return id?.hashCode() ?: 0
    }

}
