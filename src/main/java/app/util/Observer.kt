package app.util

interface Observer<T> {
    /**
     * onSubscribe receives an ApiException even though the parameter is named disposable.
     */
    fun onSubscribe(disposable: ApiException)
    fun onNext(t:T)
    fun onComplete()
}
