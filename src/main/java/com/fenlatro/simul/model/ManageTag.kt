/*
 * Parcelable pair of selected and unselected SelectTag lists, both nullable and null by default.
 */
package com.fenlatro.simul.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class ManageTag (
    val selected: List<SelectTag>? = null,
    val unselected: List<SelectTag>? = null
) : Parcelable
