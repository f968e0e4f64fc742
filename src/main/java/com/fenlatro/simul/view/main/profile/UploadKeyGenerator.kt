package com.fenlatro.simul.view.main.profile

import com.qiniu.android.storage.KeyGenerator

import h.r.a.f_2

import java.io.File

object UploadKeyGenerator : KeyGenerator {
    /**
     * Returns the key unchanged, so resume records are keyed by it alone.
     */
    override fun gen(key: String, file: File?): String {
        f_2.c("key--->$key")
        return key
    }
}
