/*
 * Logs at debug, info or error level under the tag "Logger". json prints the text as given, with
 * no formatting, and null arguments print as "null".
 */
package app.util.log

import android.util.Log

/**
 * The app's static logger (same output as Logger2).
 */
object Logger {

    private const val TAG = "Logger"

    @JvmStatic
    fun log(msg: String?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun debug(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun info(msg: Any?) {
        Log.i(TAG, msg.toString())
    }

    @JvmStatic
    fun error(msg: String?) {
        Log.e(TAG, msg.toString())
    }

    @JvmStatic
    fun json(json: String?) {
        Log.d(TAG, json.toString())
    }
}
