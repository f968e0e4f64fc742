/*
 * Stand-in for the Qiniu 8.x upload SDK's UpCompletionHandler (com.qiniu.android.storage): told on
 * the main thread how an upload ended, with the upload service's answer.
 */
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
