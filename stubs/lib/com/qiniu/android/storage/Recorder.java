/*
 * Stand-in for the Qiniu 8.x upload SDK's Recorder (com.qiniu.android.storage): where resumable
 * uploads keep their progress. The app only creates one (FileRecorder) and hands it to Configuration.
 */
package com.qiniu.android.storage;

public interface Recorder {
}
