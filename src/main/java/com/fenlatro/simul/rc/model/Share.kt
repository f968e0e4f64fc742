/*
 * Bundles the optional payloads one share can carry; every field is nullable and defaults to null,
 * so a caller may set any subset.
 */
package com.fenlatro.simul.rc.model

import android.os.Parcelable
import com.fenlatro.simul.model.Invite
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Share(
        val feeling : Feeling? = null,
        var post : Post? = null,
        var authorUser : User? = null,
        var activity : Activity? = null,
        var venue : Venue? = null,
        val inviteUser : User? = null,
        val invitedUser : User? = null,
        val invite : Invite? = null,
        val price : Price? = null,
        val orgCardDict : OrgCard? = null,
        var userCardDict : UserCard? = null,
        val h5CardDict: H5Card? = null
): Parcelable {

}
