/*
 * Provides a one-second repeat-click guard kept in shared object state, and a connectivity check
 * that uses the application context's ConnectivityManager.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.fenlatro.simul.SimulApp

object NetworkUtil {

    private const val MIN_CLICK_INTERVAL = 1000L
    private var lastClickTime = 0L

    /** true for a second click within 1 s of the last one */
    @JvmStatic
    fun isFastClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // lastClickTime only moves on accepted clicks. After a click at 5000 ms, a click at 5600
        // is fast and leaves it unchanged, while one at 6100 is not fast and sets it to 6100.
        val fast = now - lastClickTime < MIN_CLICK_INTERVAL
        if (!fast) lastClickTime = now
        return fast
    }

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        // A missing service or no active network both read as not connected.
        val cm = SimulApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return cm?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isDisconnected(): Boolean = !isNetworkAvailable()
}
