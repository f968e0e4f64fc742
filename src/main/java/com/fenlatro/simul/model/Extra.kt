/*
 * Parcelable bundle of optional related objects plus a command name; each field defaults to null,
 * so callers fill only the ones they need.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Extra(val hashtag: HashTag? = null,
                 val activity: Activity? = null,
                 val user: User? = null,
                 val artist: Artist? = null,
                 val venue: Venue? = null,
                 val brand: Brand? = null,
                 val comment: Comment? = null,
                 val toast: ToastMsg? = null,
                 val rl: Rl? = null,
                 var simul: Simul? = null,
                 val cmdName: String? = null,
                 val group: Group? = null): Parcelable
