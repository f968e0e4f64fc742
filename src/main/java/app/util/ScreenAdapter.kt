package app.util

/**
 * dp (Int) -> px (Int) for sizes laid out in dp; the same measure as DimenUtils.dp.
 */
object ScreenAdapter {

    @JvmStatic
    fun dpToPx(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun dp2px(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun dp(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun toPx(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun size(dp: Int): Int = DimenUtils.dp(dp)

    /** The px side as text, for "WxH" size strings. */
    @JvmStatic
    fun imageSize(dp: Int): String = DimenUtils.dp(dp).toString()

    @JvmStatic
    fun scale(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun adapt(dp: Int): Int = DimenUtils.dp(dp)
}
