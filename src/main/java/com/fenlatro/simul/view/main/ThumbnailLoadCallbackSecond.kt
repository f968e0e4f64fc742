package com.fenlatro.simul.view.main

import com.orhanobut.logger.Logger
import com.squareup.picasso.Callback

/**
 * An exception passed to onError is dropped here; only success has any effect.
 */
class ThumbnailLoadCallbackSecond: Callback {
    override fun onSuccess() {
        Logger.d("视频缩略图加载成功")
    }

    override fun onError(e: Exception?) {
    }
}
