package app.util

import app.common.arch.mvvm.ApiException

interface Observer<T> {
    /**
     * onFailure receives an ApiException even though the parameter is named disposable.
     */
    fun onFailure(disposable: ApiException)
    fun onNext(t:T)
    fun onComplete()
}
