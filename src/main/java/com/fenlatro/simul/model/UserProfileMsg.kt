/*
 * Pairs a success flag and message with an optional user.
 */
package com.fenlatro.simul.model

data class UserProfileMsg(val result: Boolean, val msg: String?, val user: User?=null)
