/*
 * Names upload progress records by returning the upload key unchanged, after logging it.
 */
package com.fenlatro.simul.view.main.profile

import com.qiniu.android.storage.KeyGenerator

import com.orhanobut.logger.Logger

import java.io.File

object UploadKeyGenerator : KeyGenerator {
    override fun gen(key: String, file: File?): String {
        Logger.d("key--->$key")
        return key
    }
}
