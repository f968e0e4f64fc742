/*
 * Stand-in for the Qiniu 8.x upload SDK's UpProgressHandler (com.qiniu.android.storage): the share
 * of the file sent so far, 0..1.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
