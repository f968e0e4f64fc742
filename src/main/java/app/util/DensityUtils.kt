package app.util

import android.content.Context
import android.content.res.Resources

/**
 * dp -> px with a context's display density: every method is (Context, dp Float): px Int.
 */
object DensityUtils {

    @JvmStatic
    fun dpToPx(context: Context?, dp: Float): Int {
        val density = (context?.resources ?: Resources.getSystem()).displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dp2px2(context: Context?, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int = dpToPx(context, dp)

    @JvmStatic
    fun dipToPx(context: Context?, dp: Float): Int = dpToPx(context, dp)
}
