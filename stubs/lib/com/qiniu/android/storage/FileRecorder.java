/*
 * Stand-in for the Qiniu 8.x upload SDK's FileRecorder (com.qiniu.android.storage): a Recorder
 * keeping resume records in a folder. It makes the folder, and fails as the SDK does when it can't.
 */
package com.qiniu.android.storage;

import java.io.File;
import java.io.IOException;

public final class FileRecorder implements Recorder {
    public final String directory;

    public FileRecorder(String directory) throws IOException {
        this.directory = directory;
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("mkdir failed: " + directory);
        }
    }
}
