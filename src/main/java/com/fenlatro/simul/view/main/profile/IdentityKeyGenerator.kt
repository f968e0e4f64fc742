/*
 * Returns the upload key unchanged and ignores the file, serving as a Qiniu KeyGenerator.
 */
package com.fenlatro.simul.view.main.profile

import com.qiniu.android.storage.KeyGenerator
import java.io.File

class IdentityKeyGenerator : KeyGenerator {
    override fun gen(key: String, file: File?): String {
        return key
    }
}
