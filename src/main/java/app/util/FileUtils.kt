package app.util

import android.content.Context
import android.util.Base64
import java.io.File

/**
 * File helpers beside FileUtils2: the cache folders hand on to it.
 */
object FileUtils {

    /** The path of the cache sub-folder dirName, created when missing. */
    @JvmStatic
    fun getCacheSubDir(context: Context, dirName: String): String = FileUtils2.getCacheDirectory(context, dirName)

    @JvmStatic
    fun getCacheDirectory(context: Context, dirName: String): String = FileUtils2.getCacheDirectory(context, dirName)

    @JvmStatic
    fun readCacheFile(context: Context, fileName: String): String? = FileUtils2.readCacheFile(context, fileName)

    @JvmStatic
    fun deleteRecursive(file: File) {
        file.deleteRecursively()
    }

    /** Decodes base64 image data into the file; false when there is no data or writing fails. */
    @JvmStatic
    fun saveBase64Image(base64: String?, file: File): Boolean {
        if (base64.isNullOrBlank()) return false
        return try {
            file.parentFile?.mkdirs()
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
            true
        } catch (e: Exception) {
            false
        }
    }

    /** The path of the cache sub-folder dirName, created when missing. */
    @JvmStatic
    fun getDirPath(context: Context, dirName: String): String = FileUtils2.getCacheDirectory(context, dirName)

    /** Saves base64 image data as a dated jpeg in the pictures folder (SimulProH5Activity). */
    @JvmStatic
    fun saveBase64Image(base64: String?): Boolean = saveBase64Image(base64, File(
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
        java.text.SimpleDateFormat("yyyyMMddHHmmss").format(java.util.Date()) + ".jpeg"))
}
