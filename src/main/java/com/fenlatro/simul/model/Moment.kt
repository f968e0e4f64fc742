/*
 * Parcelable record of a moment, holding a type, a creation time and optional feeling, post, simul
 * and activity previews.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Moment(
    var type: String?,
    var createTime: Long?,
    var feeling: FeelingPreview? = null,
    var post: PostPreview? = null,
    var simul: SimulPreview? = null,
    val activity: ActivityDetail? = null
) : Parcelable
