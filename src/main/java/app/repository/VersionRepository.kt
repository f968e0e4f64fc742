/*
 * Handles version checks and file downloads against hosts other than the shared apiService. Each
 * method calls createService for ApiService with its own host. The version calls read the system
 * property simul.config.host, falling back to a built-in default. The download derives its host
 * from the file URL and delivers the raw ResponseBody through executeRaw.
 */
package app.repository

import android.net.Uri
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ZenvanexVersionInfo
import com.fenlatro.simul.model.VersionInfo
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.network.ApiService
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class VersionRepository(baseViewModelEvent: ViewCallback) :
    ApiRequester(baseViewModelEvent) {
    fun checkVersion(curVersion: String, callback: ResultCallback<ZenvanexVersionInfo>) {
        val paramsJson = JSONObject()

        paramsJson["curVersion"] = curVersion

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        // Because getProperty is given a non-null default, its result is never null here, so the
        // !! cannot throw.
        executeData(
            createService(
                ApiService::class.java,
                host = System.getProperty("simul.config.host", "https://config.app.example/")!!
            )
                .checkZenvanexVersion(body),
            callback
        )
    }

    fun loadLatestVersion(callback: ResultCallback<VersionInfo>){
        executeData(
            createService(
                ApiService::class.java,
                host = System.getProperty("simul.config.host", "https://config.app.example/")!!
            )
                .checkAppUpdate(),
            callback
        )
    }

    fun downloadFile(
        downloadUrl: String,
        callback: ResultCallback<ResponseBody>
    ) {
        // The service base URL is built from the download URL's scheme and host
        println(Uri.parse(downloadUrl).scheme + "://" + Uri.parse(downloadUrl).host + "/")
        // Only the scheme and host form the base URL, so any port or path is dropped from it; the
        // full downloadUrl is still passed to downloadFile.
        executeRaw(
            createService(
                ApiService::class.java,
                host = Uri.parse(downloadUrl).scheme + "://" + Uri.parse(downloadUrl).host + "/",
            )
                .downloadFile(downloadUrl),
            callback
        )
    }
}
