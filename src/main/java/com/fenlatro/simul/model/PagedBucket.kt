/*
 * Groups one page of items with its PageInfo, the optional Params behind it, and an St.
 */
package com.fenlatro.simul.model

data class PagedBucket<T>(var pageInfo: PageInfo,
                       var params: Params?,
                       var items: MutableList<T>,
                       val st: St?)
