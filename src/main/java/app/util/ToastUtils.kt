/*
 * Shows a short toast centered on screen, taking the application context from SimulApp so that
 * callers need no Context.
 */
package app.util

import android.view.Gravity
import android.widget.Toast
import com.fenlatro.simul.SimulApp

object ToastUtils {

    @JvmStatic
    fun showToast(content: String) {
        var mToast: Toast?
        mToast = Toast.makeText(SimulApp.appContext, content, Toast.LENGTH_SHORT)
        mToast?.setText(content)
        mToast?.setGravity(Gravity.CENTER, 0, 0)
        mToast?.show()
    }

}
