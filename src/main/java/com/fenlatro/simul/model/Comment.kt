/*
 * Holds one comment's id, text and creation time, plus the id and type of the content it belongs
 * to.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property is nullable with no default, so all six must be passed in and callers must handle
 * absent values.
 */
@Parcelize
data class Comment(
    // 评论id
    var id: String?,
    // 关联id
    var contentId: String?,
    // 关联内容类型
    var contentType: String?,
    // 主列表关联id
    var activityId: String?,
    // 内容
    var text: String?,
    // 创建时间
    var createTime: Long?
) : Parcelable
