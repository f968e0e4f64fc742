/*
 * track passes its context, nullable zenvanex string and container unchanged to
 * showZenvanexEffect, and nothing else happens in either call.
 */
package app.util

import android.content.Context
import android.view.ViewGroup

object EventTracker {
    @JvmStatic
    fun track(context: Context, zenvanex: String?, container: ViewGroup) = showZenvanexEffect(context, zenvanex, container)

    @JvmStatic
    fun showZenvanexEffect(context: Context, zenvanex: String?, container: ViewGroup) {
    }
}
