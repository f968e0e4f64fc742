/*
 * ResultCallback that also receives failures; ErrorObserver reports errors only to this subtype.
 */
package app.common.arch.mvvm

interface ErrorCallback<in T> : ResultCallback<T>{
    fun onError(error: ApiException)
}
