/*
 * Stand-in for the Qiniu 8.x upload SDK's KeyGenerator (com.qiniu.android.storage): names the
 * resume record of an upload key and file.
 */
package com.qiniu.android.storage;

import java.io.File;

public interface KeyGenerator {
    String gen(String key, File file);
}
