/*
 * Wraps an optional MsgTag in a plain data class that, unlike its sibling models, is not
 * Parcelable.
 */
package com.fenlatro.simul.rc.model

import com.fenlatro.simul.model.MsgTag

data class MsgExtra(
    var msgTag: MsgTag? = null
)
