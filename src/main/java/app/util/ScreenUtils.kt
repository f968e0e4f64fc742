package app.util

/**
 * Screen size in px and dp (Int) -> px (Int); the same measures as DimenUtils.
 */
object ScreenUtils {

    @JvmStatic
    fun getScreenWidth(): Int = DimenUtils.screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = DimenUtils.screenHeight()

    @JvmStatic
    fun screenWidth(): Int = DimenUtils.screenWidth()

    @JvmStatic
    fun screenHeight(): Int = DimenUtils.screenHeight()

    @JvmStatic
    fun width(): Int = DimenUtils.screenWidth()

    @JvmStatic
    fun height(): Int = DimenUtils.screenHeight()

    @JvmStatic
    fun dp2px(dp: Int): Int = DimenUtils.dp(dp)

    @JvmStatic
    fun dpToPx(dp: Int): Int = DimenUtils.dp(dp)
}
