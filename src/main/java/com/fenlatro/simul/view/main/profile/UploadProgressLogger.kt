/*
 * Receives each upload's key and progress percentage from the Qiniu uploader.
 */
package com.fenlatro.simul.view.main.profile

import com.qiniu.android.storage.UpProgressHandler

object UploadProgressLogger : UpProgressHandler {
    override fun progress(key: String, percent: Double) {
        val progressText = "$key: $percent"
    }
}
