/*
 * Parcelable user record whose Parcel code Parcelize generates; if omitted, nickname defaults to
 * null and sex to 0.
 */
package com.fenlatro.simul.rc

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class User(
    var id: String?,
    var entityId: String?,
    var nickname: String? = null,
    var avatarUrl: String?,
    var vipLevel: Int?,
    var vipTitle: String?,
    var type: Int?,
    var sex: Int? = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

}
