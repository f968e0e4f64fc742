package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.ScrollView
import java.io.File
import java.io.FileOutputStream

/**
 * View snapshots: lay a view out at a given size, draw it into a bitmap, save it as
 * <external storage>/simul/<name>.jpg.
 */
object SimpleUtils {

    /** Draws the view, at its laid-out size, into a new bitmap. */
    @JvmStatic
    fun getCacheBitmapFromView(view: View?): Bitmap {
        val width = Math.max(view?.width ?: 1, 1)
        val height = Math.max(view?.height ?: 1, 1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view?.draw(Canvas(bitmap))
        return bitmap
    }

    /** Saves the bitmap as <external storage>/simul/<name>.jpg; true on success. */
    @JvmStatic
    fun saveBitmap(context: Context?, bitmap: Bitmap?, name: String): Boolean {
        if (bitmap == null) return false
        return try {
            val dir = File(Environment.getExternalStorageDirectory(), "simul")
            dir.mkdirs()
            FileOutputStream(File(dir, "$name.jpg")).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /** Measures the view exactly width x height and lays it out at (0, 0). */
    @JvmStatic
    fun layoutView(view: View?, width: Int, height: Int) {
        if (view == null) return
        view.layout(0, 0, width, height)
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    @JvmStatic
    fun setSize(view: View?, width: Int, height: Int) = layoutView(view, width, height)

    @JvmStatic
    fun setViewSize(view: View?, width: Int, height: Int) = layoutView(view, width, height)

    @JvmStatic
    fun measureView(view: View?, width: Int, height: Int) = layoutView(view, width, height)

    /** The whole content of a scroll view (all children's heights) on the given background. */
    @JvmStatic
    @JvmOverloads
    fun shotScrollView(scrollView: ScrollView, bgColor: Int = Color.WHITE): Bitmap {
        var height = 0
        for (i in 0 until scrollView.childCount) {
            height += scrollView.getChildAt(i).height
        }
        val bitmap = Bitmap.createBitmap(Math.max(scrollView.width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bgColor)
        scrollView.draw(canvas)
        return bitmap
    }
}
