/*
 * Stand-in for the Qiniu 8.x upload SDK's Configuration (com.qiniu.android.storage): the 8.x SDK
 * the code calls is not served, and the served 7.x talks only to Qiniu's own hosts. It holds the
 * settings the app gives. The stand-in UploadManager sends each file in one form upload, so the
 * resume settings (version, concurrency, recorder) are kept but have nothing to resume.
 */
package com.qiniu.android.storage;

public final class Configuration {
    public static final int RESUME_UPLOAD_VERSION_V2 = 2;

    public final boolean useHttps;
    public final boolean useConcurrentResumeUpload;
    public final int concurrentTaskCount;
    public final int resumeUploadVersion;
    public final Recorder recorder;
    public final KeyGenerator keyGen;

    private Configuration(Builder builder) {
        useHttps = builder.useHttps;
        useConcurrentResumeUpload = builder.useConcurrentResumeUpload;
        concurrentTaskCount = builder.concurrentTaskCount;
        resumeUploadVersion = builder.resumeUploadVersion;
        recorder = builder.recorder;
        keyGen = builder.keyGen;
    }

    public static class Builder {
        private boolean useHttps = true;
        private boolean useConcurrentResumeUpload;
        private int concurrentTaskCount = 3;
        private int resumeUploadVersion = 1;
        private Recorder recorder;
        private KeyGenerator keyGen;

        public Builder useHttps(boolean useHttps) {
            this.useHttps = useHttps;
            return this;
        }

        public Builder useConcurrentResumeUpload(boolean concurrent) {
            this.useConcurrentResumeUpload = concurrent;
            return this;
        }

        public Builder concurrentTaskCount(int count) {
            this.concurrentTaskCount = count;
            return this;
        }

        public Builder resumeUploadVersion(int version) {
            this.resumeUploadVersion = version;
            return this;
        }

        public Builder recorder(Recorder recorder, KeyGenerator keyGen) {
            this.recorder = recorder;
            this.keyGen = keyGen;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
