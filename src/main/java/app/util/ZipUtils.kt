package app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Unpacks the zip file at [zipPath] into [destDir]. Returns true when every entry was written;
     * false for a missing file or a failed read/write.
     */
    @JvmStatic
    fun unzip(zipPath: String?, destDir: String): Boolean {
        if (zipPath == null || !File(zipPath).isFile) return false
        val root = File(destDir)
        val rootPath = root.canonicalPath + File.separator
        return try {
            ZipInputStream(FileInputStream(zipPath)).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = File(root, entry.name)
                    // an entry may not leave destDir ("../")
                    if (!out.canonicalPath.startsWith(rootPath)) return false
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        FileOutputStream(out).use { zip.copyTo(it) }
                    }
                    zip.closeEntry()
                    entry = zip.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
