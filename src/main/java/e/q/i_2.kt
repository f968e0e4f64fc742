/*
 * Holds two nullable fields exposed to Java; its method always throws NullPointerException.
 */
package e.q

import androidx.annotation.MainThread

@MainThread
class i_2 {
    @JvmField
    var a: h_2.b? = null

    @JvmField
    var b: c? = null

    @MainThread
    fun c() {
        throw NullPointerException()
    }
}
