/*
 * Logs under the tag "LogPrinter" at info, warn or debug level; nullable arguments print as
 * "null".
 */
package app.util.log

import android.util.Log

object LogPrinter {

    private const val TAG = "LogPrinter"

    @JvmStatic
    fun info(msg: String?) {
        Log.i(TAG, msg.toString())
    }

    @JvmStatic
    fun warn(msg: Any?) {
        Log.w(TAG, msg.toString())
    }

    @JvmStatic
    fun print(msg: String) {
        Log.d(TAG, msg)
    }
}
