/*
 * Stand-in for the Qiniu 8.x upload SDK's UpCancellationSignal (com.qiniu.android.storage): asked
 * before the upload is sent; true stops it.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
