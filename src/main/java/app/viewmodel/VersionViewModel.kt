/*
 * Checks for newer versions and downloads an update file through VersionRepository, publishing the
 * results as LiveData. Both version checks post their result, or post the failure to error.
 * downloadFile reports request failures on downloadError. When a body arrives, it streams the body
 * to disk and posts whether the write succeeded to updateAvailable.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import com.fenlatro.simul.model.ZenvanexVersionInfo
import com.fenlatro.simul.model.VersionInfo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.VersionRepository

class VersionViewModel : EventViewModel() {
    val error = MutableLiveData<ApiException>()
    /**
     * Kept apart from error so a failed download can be told apart from a failed version check.
     */
    val downloadError = MutableLiveData<ApiException>()
    val versionInfo = MutableLiveData<VersionInfo>()
    val zenvanexVersionInfo = MutableLiveData<ZenvanexVersionInfo>()
    /**
     * Holds the outcome of writing the downloaded file: true when the whole body reached disk,
     * false on an IOException.
     */
    val updateAvailable = MutableLiveData<Boolean>()

    private val repository = VersionRepository(this)


    fun checkZenvanexVersion(curVersion: String) {
        repository.checkVersion(curVersion, object : ErrorCallback<ZenvanexVersionInfo> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: ZenvanexVersionInfo) {
                zenvanexVersionInfo.postValue(data)
            }
        })
    }

    fun checkVersion() {
        repository.loadLatestVersion(object : ErrorCallback<VersionInfo> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: VersionInfo) {
                versionInfo.postValue(data)
            }
        })
    }

    fun downloadFile(downloadUrl: String, filePath: String) {
        repository.downloadFile(downloadUrl, object : ErrorCallback<ResponseBody> {
            override fun onError(exception: ApiException) {
                downloadError.postValue(exception)
            }

            override fun onSuccess(data: ResponseBody) {
                updateAvailable.postValue(writeBodyToFile(data, filePath))
            }
        })
    }

    // Writes the body to filePath; a failure while closing the streams also counts as failure.
    private fun writeBodyToFile(body: ResponseBody, filePath: String): Boolean {
        try {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                // Each read returns up to 4096 bytes, and only that many are written. A 10000-byte
                // body goes out as 4096, 4096 and 1808 bytes, then read returns -1.
                val buffer = ByteArray(4096)
                body.contentLength()
                inputStream = body.byteStream()
                // FileOutputStream creates or truncates the file; a missing parent directory
                // raises an IOException, which yields false.
                outputStream = FileOutputStream(File(filePath))
                while (true) {
                    val read = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
                println("writeResponseBodyToDisk")
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                println("writeResponseBodyToDisk" + e.message)
            } finally {
                // The input closes first; if that close throws, the output is not closed and the
                // outer catch returns false.
                inputStream?.close()
                outputStream?.close()
            }
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }
}
