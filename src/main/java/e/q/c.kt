/*
 * Both main-thread methods throw NullPointerException whenever they are called.
 */
package e.q

import androidx.annotation.MainThread

class c
{

    @MainThread
    fun a()
    {
        throw NullPointerException()
    }

    @MainThread
    fun b()
    {
        throw NullPointerException()
    }
}
