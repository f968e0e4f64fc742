/*
 * Pairs a success flag with tags given as name and id strings, or as a list.
 */
package com.fenlatro.simul.model

data class UserTagsMsg(val result: Boolean, val tagNames: String? = null, val tagIds: String?=null, val tags:List<Tag>? =null)
