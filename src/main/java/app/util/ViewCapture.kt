package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.ScrollView
import java.io.File
import java.io.FileOutputStream

/**
 * Screenshots of views (see SimpleUtils): lay out, capture into a bitmap, save under
 * <external storage>/simul/.
 */
object ViewCapture {

    /** The whole content of a scroll view; null without one. */
    @JvmStatic
    fun capture(scrollView: ScrollView?): Bitmap? = scrollView?.let { SimpleUtils.shotScrollView(it) }

    @JvmStatic
    fun captureBitmap(scrollView: ScrollView?): Bitmap? = capture(scrollView)

    @JvmStatic
    fun captureScrollView(scrollView: ScrollView, bgColor: Int = Color.WHITE): Bitmap =
        SimpleUtils.shotScrollView(scrollView, bgColor)

    @JvmStatic
    fun captureView(view: View): Bitmap = SimpleUtils.getCacheBitmapFromView(view)

    /** Lays the view out at width x height and hands it back. */
    @JvmStatic
    fun measureAndLayout(view: View, width: Int, height: Int): View {
        SimpleUtils.layoutView(view, width, height)
        return view
    }

    @JvmStatic
    fun layoutView(view: View, width: Int, height: Int) {
        SimpleUtils.layoutView(view, width, height)
    }

    /** Saves the bitmap as <external storage>/simul/<fileName>; the file, or null on failure. */
    @JvmStatic
    fun saveToFile(context: Context?, bitmap: Bitmap?, fileName: String): File? {
        if (bitmap == null) return null
        return try {
            val dir = File(Environment.getExternalStorageDirectory(), "simul")
            dir.mkdirs()
            val file = File(dir, fileName.trim())
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** As saveToFile; the path, or null on failure. */
    @JvmStatic
    fun saveBitmap(context: Context?, bitmap: Bitmap?, fileName: String): String? =
        saveToFile(context, bitmap, fileName)?.absolutePath

    @JvmStatic
    fun saveBitmap(context: Context?, view: View?, fileName: String): String? =
        view?.let { saveBitmap(context, SimpleUtils.getCacheBitmapFromView(it), fileName) }
}
