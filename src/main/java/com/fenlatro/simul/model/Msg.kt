/*
 * Operation outcome with optional message text; needPay is true unless the caller sets it.
 */
package com.fenlatro.simul.model

data class Msg(
    val result: Boolean,
    val msg: String?,
    val needPay: Boolean = true
)
