/*
 * Carries the whole mutable list of ContributeCategory as a single Parcelable object.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContributeCategoryData(var categories: MutableList<ContributeCategory>) : Parcelable
