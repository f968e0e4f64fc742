package app.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream

object AssetUtils {

    /**
     * Copies the assets folder [assetDir] (with its sub folders) into [destDir], so that
     * destDir/<name> holds what assets/<assetDir>/<name> holds. Returns false if a copy failed.
     */
    @JvmStatic
    fun copyToDirectory(context: Context, assetDir: String, destDir: String): Boolean {
        return try {
            copy(context, assetDir, File(destDir))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun copy(context: Context, assetPath: String, dest: File) {
        val children = context.assets.list(assetPath)
        if (children.isNullOrEmpty()) {
            // a file
            dest.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
        } else {
            dest.mkdirs()
            for (child in children) {
                copy(context, "$assetPath/$child", File(dest, child))
            }
        }
    }
}
