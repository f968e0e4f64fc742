/*
 * Holds the publishing limits for text length, image count, audio and video lengths, and image and
 * video sizes, plus an upload time window as two Long values.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property defaults to null, so an instance can be built with no arguments and filled in
 * later.
 */
@Parcelize
data class PublishConfigParam(
    /**
     * 文本输入限制
     */
    var textMaxLength: Int? = null,
    /**
     * 插入静态图最大个数
     */
    var imageMaxNumber: Int? = null,
    /**
     * 插入音频最大时长
     */
    var audioMaxLength: Int? = null,
    /**
     * 插入视频最大时长
     */
    var videoMaxLength: Int? = null,
    /**
     * 插入图片最大大小
     */
    var imageMaxSize: Int? = null,
    /**
     * 插入视频最大大小
     */
    var videoMaxSize: Int? = null,
    /**
     * 上传限制开始时间
     */
    var limitStartTime: Long? = null,
    /**
     * 上传限制结束时间
     */
    var limitEndTime: Long? = null
) : Parcelable
