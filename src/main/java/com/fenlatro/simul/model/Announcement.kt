/*
 * Carries an announcement's text and its author's user id as a Parcelable value.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Announcement(var authorUserId: String? = null,
                        var text: String? = null) : Parcelable
