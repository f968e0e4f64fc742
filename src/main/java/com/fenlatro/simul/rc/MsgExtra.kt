/*
 * Carries one mutable MsgTag as extra data for a message.
 */
package com.fenlatro.simul.rc

import com.fenlatro.simul.model.MsgTag

data class MsgExtra(var msgTag: MsgTag)
