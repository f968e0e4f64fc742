/*
 * Parcelable discount with an optional numeric quota, base and type; two accessors turn quota and
 * base into display text without a trailing ".0".
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Discount(
    val quota: Double? = null,
    val base: Double? = null,
    val type: String? = null): Parcelable {

    fun base(): String {
        return base?.let { base ->
            if (base.toString().endsWith(".0")) {
                this.base.toString().removeSuffix(".0")
            }
            else
                this.base.toString()
        } ?: ""
    }

    fun quota(): String {
        return quota?.let { quota ->
            if (quota.toString().endsWith(".0")) {
                this.quota.toString().removeSuffix(".0")
            }
            else
                this.quota.toString()
        } ?: ""
    }
}
