/*
 * Runs Rx requests off the main thread and passes their results to a ResultCallback through an
 * ErrorObserver. The execute variants wrap the callback and hand off to subscribeData or
 * subscribeRaw. Both subscribe on the io scheduler, deliver on the Android main thread and, unless
 * silent, toggle the view's loading indicator. subscribeData unwraps a DataWrapper by its code, so
 * failed business responses reach the same error path as network errors. Services come from the
 * shared RetrofitManager cache.
 */
package app.common.arch.mvvm

import android.annotation.SuppressLint
import app.network.ApiService
import com.fenlatro.simul.model.DataWrapper
import com.fenlatro.simul.model.LoginData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * 接口请求处理器
 * 统一处理视图状态变化
 */
open class ApiRequester(private val view: ViewCallback?) {

    /**
     * 创建一个可观察对象(成功时)
     */
    private fun <T> createObservable(data: T): Observable<T> {
        // Emits the single value, then completes. Under RxJava 2 a null value reaches the observer
        // as a NullPointerException error, so a wrapper with no data ends in onError instead of
        // onSuccess.
        return Observable.create {
            try {
                it.onNext(data)
                it.onComplete()
            } catch (t: Exception) {
                t.printStackTrace()
                it.onError(t)
            }
        }
    }

    private fun hideLoading() {
        view?.hideLoading()
    }

    private fun showLoading() {
        view?.showLoading()
    }

    /**
     * The only entry point that can show the loading indicator; it does so unless isSilent is
     * true.
     */
    fun <T> execute(
        observable: Observable<DataWrapper<T>>,
        callback: ResultCallback<T>?,
        isSilent: Boolean = false
    ) {
        val observer = ErrorObserver(callback)
        subscribeData(observable, observer, isSilent)
    }

    /**
     * Same as execute but always silent, so the loading indicator is never shown.
     */
    fun <T> executeData(
        observable: Observable<DataWrapper<T>>,
        callback: ResultCallback<T>?
    ) {
        val observer = ErrorObserver(callback)
        subscribeData(observable, observer, true)
    }

    /**
     * Skips DataWrapper unwrapping: every emitted value goes straight to onSuccess, silently.
     */
    fun <T> executeRaw(
        observable: Observable<T>,
        callback: ResultCallback<T>?
    ) {
        val observer = ErrorObserver(callback)
        subscribeRaw(observable, observer, true)
    }

    @SuppressLint("CheckResult")
    fun <T> subscribeData(
        observable: Observable<DataWrapper<T>>,
        observer: DisposableObserver<T>,
        isSilent: Boolean
    ) {
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if (!isSilent) showLoading()
            }
            .doFinally {
                // Placed before flatMap, so it runs when the upstream ends, errors or is disposed,
                // including when flatMap fails with a BusinessException.
                if (!isSilent) hideLoading()
            }.flatMap { response ->
                when (response.code) {
                    // Any code other than 200 and 301 throws a BusinessException with the
                    // wrapper's msg and code, and flatMap turns the throw into onError for the
                    // observer.
                    200 -> {
                        // 请求正常
                        createObservable(response.data)
                    }
                    // Code 301 still counts as success; if the wrapper carries an action and the
                    // payload is LoginData, the action is copied onto it first.
                    301 -> {
                        // 将 action 传给登录数据
                        response.action?.let {
                            val data = response.data
                            if (data is LoginData) {
                                data.action = it
                            }
                            response.data = data
                        }
                        createObservable(response.data)
                    }
                    else -> {
                        // 其它情况下默认为接口返回的错误
                        throw BusinessException(response.msg, response.code)
                    }
                }
            }
            .subscribeWith(observer)
    }

    @SuppressLint("CheckResult")
    fun <T> subscribeRaw(
        observable: Observable<T>,
        observer: DisposableObserver<T>,
        isSilent: Boolean
    ) {
        observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                if (!isSilent) showLoading()
            }.doFinally {
                if (!isSilent) hideLoading()
            }.flatMap { response ->
                return@flatMap createObservable(response)
            }
            .subscribeWith(observer)
    }

    /**
     * The getter is exposed to Java as apiService() and builds or fetches the service on every
     * access.
     */
    val apiService: ApiService
        @JvmName("apiService") get() = getApiService()

    /**
     * 创建接口
     */
    fun getApiService(): ApiService {
        // Goes through the manager's per-host cache, so repeated calls reuse the stored service.
        // The host is a setting (system property simul.api.host); the given host is the default.
        return createService(ApiService::class.java, System.getProperty("simul.api.host", "https://api.service.example/")!!)
    }

    fun <T> createService(clz: Class<T>, host: String): T {
        return RetrofitManager.instance.getService(clz, host)
    }
}
