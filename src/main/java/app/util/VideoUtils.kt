/*
 * Detaches a view from its parent ViewGroup if it has one; detachFromParent makes the same call.
 */
package app.util

import android.view.View
import android.view.ViewGroup

object VideoUtils {
    @JvmStatic
    fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    @JvmStatic
    fun detachFromParent(view: View) = removeFromParent(view)
}
