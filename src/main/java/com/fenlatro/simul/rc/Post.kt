/*
 * Parcelable value holding a post's id, content, thumbnail URL, duration, emotion and type, all
 * nullable.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Post(var id: String?, var content: String?, var thumbnailUrl: String?, var duration: Float?, var emotion: String?, var type: String?): Parcelable
