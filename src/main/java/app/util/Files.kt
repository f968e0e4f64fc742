package app.util

import android.content.Context

/** See FileUtils2.getCacheDirectory. */
fun getCacheDirectory(context: Context, dirName: String): String = FileUtils2.getCacheDirectory(context, dirName)

/** See FileUtils2.readCacheFile. */
fun readCacheFile(context: Context, fileName: String): String = FileUtils2.readCacheFile(context, fileName)
