/*
 * Deletes files and directory trees, resolves app cache paths and reads text from a cache file or
 * from a bundled asset. readCacheFile resolves the "zenvanex" directory through getCacheDirectory
 * and falls back to readAssetText, which clears a preference when the asset itself cannot be read.
 * getCacheDirectory and getCacheFile use the external cache when storage is mounted and the
 * internal cache otherwise, creating missing directories. deleteFile dispatches to
 * deleteSingleFile or deleteDirectory, and deleteDirectory recurses through both.
 */
package app.util

import android.content.Context
import android.os.Environment
import app.storage.SimulDataPrefs
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object FileUtils2 {

    /**
     * Returns false when the path does not exist; otherwise it returns the result of the
     * single-file delete or the recursive directory delete.
     */
    @JvmStatic
    fun deleteFile(fileName: String): Boolean {
        val file = File(fileName)
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        return if (file.exists()) {
            if (file.isFile) {
                deleteSingleFile(fileName)
            } else {
                deleteDirectory(fileName)
            }
        } else {
            "删除文件失败:" + fileName + "不存在！"
            false
        }
    }

    /**
     * The asset is decoded as UTF-8. Each line is trimmed of leading and trailing whitespace and
     * control characters, then appended with no separator, so the lines " a " and "b" yield "ab".
     */
    @JvmStatic
    fun readAssetText(context: Context, fileName: String): String {
        var result = StringBuilder()
        val assetManager = context.assets
        try {
            BufferedReader(InputStreamReader(assetManager.open(fileName), "utf-8")).use { br ->
            var line: String?
            while (br.readLine().also { line = it } != null) {
                result.append(line!!.trim { it <= ' ' })
            }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // On a read failure the "zenvanex_version" preference is cleared, and whatever text was
            // read before the error is returned.
            SimulDataPrefs.remove("zenvanex_version")
        }
        return result.toString()
    }

    @JvmStatic
    fun readCacheFile(context: Context, fileName: String): String {
        return try {
            val outputStream = ByteArrayOutputStream()
            // The file is read from the "zenvanex" cache directory. Any failure, including a missing
            // file, falls back to the asset with the same name.
            val cacheFilePath = getCacheDirectory(context, "zenvanex") + "/" + fileName
            FileInputStream(cacheFilePath).use { inStream ->
            val buffer = ByteArray(1024)
            var len = 0
            while (inStream.read(buffer).also { len = it } != -1) {
                outputStream.write(buffer, 0, len)
            }
            }
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String(outputStream.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            readAssetText(context, fileName)
        }
    }

    /**
     * Makes sure the directory and an empty file exist, then returns the file's path. If creating
     * the file throws, the error is printed and the path is still returned.
     */
    @JvmStatic
    fun getCacheFile(context: Context, dirName: String, fileName: String): String {
        val path: String =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                context.externalCacheDir.toString() + File.separator + dirName
            } else {
                context.cacheDir.toString() + File.separator + dirName
            }
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        val result = file.absolutePath + "/" + fileName
        val file2 = File(result)
        if (!file2.exists()) {
            try {
                file2.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    //目录不存在时，自动创建目录-----------
    @JvmStatic
    fun getCacheDirectory(context: Context, dirName: String): String {
        val path: String =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                context.externalCacheDir.toString() + File.separator + dirName
            } else {
                context.cacheDir.toString() + File.separator + dirName
            }
        val file = File(path)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    /**
     * Deletes depth-first: the children go first, then the directory itself. The first child that
     * fails stops the loop and returns false; items already removed stay gone and the rest remain.
     */
    fun deleteDirectory(filePath: String): Boolean {
        var flag = false
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        var filePath = filePath
        filePath = if (filePath.endsWith(File.separator)) filePath else filePath + File.separator
        val dirFile = File(filePath)
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory) {
            "删除目录失败：" + filePath + "不存在！"
            return false
        }
        // Starting at true lets an empty directory skip the loop and go straight to its own
        // delete.
        flag = true
        val files = dirFile.listFiles()
        // 遍历删除文件夹下的所有文件(包括子目录)
        for (i in files.indices) {
            if (files[i].isFile) {
                // 删除子文件
                flag = deleteSingleFile(files[i].absolutePath)
                if (!flag) break
            } else if (files[i].isDirectory) {
                // 删除子目录
                flag = deleteDirectory(files[i].absolutePath)
                if (!flag) break
            }
        }
        if (!flag) {
            return false
        }

        // 删除当前目录
        return if (dirFile.delete()) {
            "删除目录" + filePath + "成功！"

            true
        } else {
            false
        }
    }

    /**
     * Returns false for a missing path or a directory; otherwise it returns the outcome of
     * File.delete.
     */
    fun deleteSingleFile(filePath: String): Boolean {
        val file = File(filePath)
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile) {
            return if (file.delete()) {
                "删除单个文件" + filePath + "成功！"
                true
            } else {
                "删除单个文件" + filePath + "失败！"
                false
            }
        } else {
            "删除单个文件失败：" + filePath + "不存在！"
            return false
        }
    }

}
