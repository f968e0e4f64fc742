package app.util.log

import android.util.Log

/** Logs the text (debug level). */
fun String.logGreen() {
    Log.d("Logger", this)
}
