/*
 * Writes debug-level logcat lines under the tag "DebugLog"; a null argument prints as "null".
 */
package app.util.log

import android.util.Log

object DebugLog {

    private const val TAG = "DebugLog"

    @JvmStatic
    fun log(msg: String?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun logValue(value: Any?) {
        Log.d(TAG, value.toString())
    }
}
