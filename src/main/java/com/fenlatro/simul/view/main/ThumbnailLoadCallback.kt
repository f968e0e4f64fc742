package com.fenlatro.simul.view.main

import com.orhanobut.logger.Logger
import h.w.b.e_2

/**
 * An exception passed to a is dropped here; only success has any effect.
 */
class ThumbnailLoadCallback: e_2 {
    override fun onSuccess() {
        Logger.d("视频缩略图加载成功")
    }

    override fun a(e: Exception?) {
    }
}
