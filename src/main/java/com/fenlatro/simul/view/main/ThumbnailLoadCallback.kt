package com.fenlatro.simul.view.main

import h.r.a.f_2
import h.w.b.e_2

/**
 * An exception passed to a is dropped here; only success has any effect.
 */
class ThumbnailLoadCallback: e_2 {
    override fun onSuccess() {
        f_2.c("视频缩略图加载成功")
    }

    override fun a(e: Exception?) {
    }
}
