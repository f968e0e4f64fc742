/*
 * Callback set for a result type T, with failures delivered as ApiException.
 */
package app.util

import app.common.arch.mvvm.ApiException

interface Observer<T> {
    fun onFailure(exception: ApiException)
    fun onNext(t:T)
    fun onComplete()
}
