/*
 * Converts dp to px and reads the screen size in px from display metrics. Every dp-style method
 * routes to dp, which always uses the system resources' density. The screen getters use the given
 * context's metrics when there is one and fall back to the system ones otherwise.
 */
package app.util

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * dp -> px and screen size helpers. Every dp method takes a dp Int and returns px Int;
 * the screen getters return the display size in px.
 */
object DimenUtils {

    /**
     * A null context, or a context whose resources are null, falls back to Resources.getSystem().
     */
    private fun metrics(context: Context? = null): DisplayMetrics =
        context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest px. For example, 16 dp
     * at density 2.75 gives 44.0 + 0.5, which truncates to 44 px.
     */
    @JvmStatic
    fun dp(value: Int): Int = (value * metrics().density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(value: Int): Int = dp(value)

    @JvmStatic
    fun dp2px(value: Int): Int = dp(value)

    @JvmStatic
    fun toPx(value: Int): Int = dp(value)

    @JvmStatic
    fun getSize(value: Int): Int = dp(value)

    @JvmStatic
    fun scale(value: Int): Int = dp(value)

    @JvmStatic
    fun toDimenString(value: Int): Int = dp(value)

    @JvmStatic
    fun getPixelSize(value: Int): Int = dp(value)

    @JvmStatic
    fun sizeString(value: Int): Int = dp(value)

    @JvmStatic
    @JvmOverloads
    fun screenWidth(context: Context? = null): Int = metrics(context).widthPixels

    @JvmStatic
    @JvmOverloads
    fun screenHeight(context: Context? = null): Int = metrics(context).heightPixels

    @JvmStatic
    @JvmOverloads
    fun getScreenWidth(context: Context? = null): Int = screenWidth(context)

    @JvmStatic
    @JvmOverloads
    fun getScreenHeight(context: Context? = null): Int = screenHeight(context)

    @JvmStatic
    fun width(): Int = screenWidth()

    @JvmStatic
    fun getDisplayWidth(): Int = screenWidth()

    @JvmStatic
    fun getDisplayHeight(): Int = screenHeight()
}
