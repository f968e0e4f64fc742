/*
 * Parcelable pairing a nullable hostType string with a nullable Host, both passed explicitly.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HostItem(
        var hostType: String?,
        var host: Host?
): Parcelable
