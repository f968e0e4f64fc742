/*
 * Logs under the tag "Logger2", or under a caller's tag through log(tag, msg) or the Printer
 * returned by tag(). dump and logObject expand arrays, iterables and maps element by element
 * before printing. The other methods print toString().
 */
package app.util.log

import android.util.Log

/**
 * 日志工具：统一的 tag，按级别输出到 logcat。
 */
object Logger2 {

    private const val TAG = "Logger2"

    @JvmStatic
    fun log(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun log(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun debug(msg: Any?) {
        Log.d(TAG, msg.toString())
    }

    @JvmStatic
    fun error(msg: String?) {
        Log.e(TAG, msg.toString())
    }

    @JvmStatic
    fun logMessage(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun logError(msg: String?) {
        Log.e(TAG, msg.toString())
    }

    /**
     * 输出对象内容，集合与数组逐项输出
     */
    @JvmStatic
    fun dump(obj: Any?) {
        Log.d(TAG, toText(obj))
    }

    @JvmStatic
    fun logObject(obj: Any?) {
        Log.d(TAG, toText(obj))
    }

    @JvmStatic
    fun tag(tag: String): Printer {
        return Printer(tag)
    }

    /**
     * Arrays are printed deeply, so nested arrays show their contents. Maps print each entry as
     * key=value inside braces.
     */
    private fun toText(obj: Any?): String = when (obj) {
        is Array<*> -> obj.contentDeepToString()
        is Iterable<*> -> obj.joinToString(prefix = "[", postfix = "]")
        is Map<*, *> -> obj.entries.joinToString(prefix = "{", postfix = "}")
        else -> obj.toString()
    }

    /**
     * Each Printer keeps one fixed tag for all its print calls.
     */
    class Printer(private val tag: String) {
        fun print(msg: String) {
            Log.d(tag, msg)
        }
    }
}
