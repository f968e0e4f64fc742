/*
 * Stand-in for the Qiniu 8.x upload SDK's UploadManager (com.qiniu.android.storage): the 8.x SDK
 * the code calls is not served, and the served 7.x finds its upload host by asking Qiniu's own
 * servers. put sends the file in one form upload (multipart POST of token, key, the "x:" params,
 * crc32 when asked, and the file's bytes) to the upload host, which is a setting: the system
 * property simul.upload.host, Qiniu's upload host being the default. The answer's status and JSON
 * body go to the completion handler on the main thread.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Configuration config;
    private final ExecutorService executor;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
        this.executor = Executors.newFixedThreadPool(Math.max(1, config.concurrentTaskCount), task -> {
            Thread thread = new Thread(task, "upload");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Reads the whole file into memory and sends it as one form POST, so the recorder and resume
     * settings have no effect; the library splits a file above its size threshold into blocks and
     * sends them as a resumable upload.
     */
    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completion, final UploadOptions options) {
        final UploadOptions opts = options == null ? new UploadOptions(null, null, false, null, null) : options;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject body = new JSONObject();
                try {
                    // The cancellation signal is asked only here, once before sending; the library
                    // keeps asking it while the upload runs.
                    if (opts.cancellationSignal != null && opts.cancellationSignal.isCancelled()) {
                        info = new ResponseInfo(ResponseInfo.CANCELLED, null, "cancelled by user");
                    } else {
                        byte[] bytes = Files.readAllBytes(new File(filePath).toPath());
                        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("token", token == null ? "" : token);
                        if (key != null) {
                            form.addFormDataPart("key", key);
                        }
                        for (Map.Entry<String, String> param : opts.params.entrySet()) {
                            if (param.getKey().startsWith("x:") && param.getValue() != null && !param.getValue().isEmpty()) {
                                form.addFormDataPart(param.getKey(), param.getValue());
                            }
                        }
                        if (opts.checkCrc) {
                            CRC32 crc = new CRC32();
                            crc.update(bytes);
                            form.addFormDataPart("crc32", String.valueOf(crc.getValue()));
                        }
                        form.addFormDataPart("file", new File(filePath).getName(),
                                RequestBody.create(MediaType.parse(opts.mimeType), bytes));
                        Request request = new Request.Builder()
                                .url(System.getProperty("simul.upload.host", "https://upload.qiniup.com/"))
                                .post(form.build()).build();
                        try (Response response = CLIENT.newCall(request).execute()) {
                            String text = response.body() == null ? "" : response.body().string();
                            try {
                                body = new JSONObject(text);
                            } catch (JSONException notJson) {
                                body = new JSONObject();
                            }
                            String error = response.code() == 200 ? null : body.optString("error", response.message());
                            info = new ResponseInfo(response.code(), response.header("X-Reqid"), error);
                        }
                        // Progress is reported once, as 1.0 after a successful upload; the library
                        // reports the share sent as the upload goes on.
                        if (info.isOK() && opts.progressHandler != null) {
                            final UpProgressHandler progress = opts.progressHandler;
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.progress(key, 1.0);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    info = new ResponseInfo(ResponseInfo.NETWORK_ERROR, null, e.toString());
                }
                final ResponseInfo result = info;
                final JSONObject answer = body;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.complete(key, result, answer);
                    }
                });
            }
        });
    }
}
