package app.util

import android.content.Context

/** dp (Int) -> px (Int). */
fun dp(value: Int): Int = DimenUtils.dp(value)

/** dp (Int) -> px (Int). */
fun dp2px(value: Int): Int = DimenUtils.dp(value)

/** dp -> px with the context's display density. */
fun dpToPx(context: Context?, dp: Float): Int = DensityUtils.dpToPx(context, dp)

/** this many dp -> px. */
fun Int.dpToPx(): Int = DimenUtils.dp(this)
