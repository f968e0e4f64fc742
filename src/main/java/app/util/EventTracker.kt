package app.util

import android.content.Context
import android.view.ViewGroup

// LOCAL PLACEHOLDER (h6, uncommitted)
object EventTracker {
    @JvmStatic
    fun track(context: Context, zenvanex: String?, container: ViewGroup) = showZenvanexEffect(context, zenvanex, container)

    @JvmStatic
    fun showZenvanexEffect(context: Context, zenvanex: String?, container: ViewGroup) {
    }
}
