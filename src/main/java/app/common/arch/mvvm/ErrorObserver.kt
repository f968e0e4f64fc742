/*
 * Observer that forwards each emitted value to the callback's onSuccess and converts any failure
 * into an ApiException for the callback's onError. onError picks a display message from the
 * throwable. dispatchError then classifies the throwable by type and builds a BusinessException or
 * HttpErrorException with a code and text for that case. Only callbacks implementing ErrorCallback
 * hear about errors; a plain ResultCallback or a null callback gets nothing. onComplete does
 * nothing, so a stream that completes without emitting leaves the callback unaware.
 */
package app.common.arch.mvvm

import android.util.Log
import com.google.gson.JsonParseException
import io.reactivex.observers.DisposableObserver
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 事件订阅观察者（网络错误）
 */
class ErrorObserver<T>(private val callback: ResultCallback<T>?) : DisposableObserver<T>() {

    override fun onComplete() {
    }

    /**
     * 处理返回错误
     * */
    private fun dispatchError(
        error: Throwable,
        errorCallback: ErrorCallback<T>,
        formattedMessage: String
    ) {
        Log.e("error", "" + error.message)

        // Checks run from most to least specific: BusinessException and HttpErrorException are
        // ApiException subclasses and must come before the ApiException branch, or they would be
        // passed on without the formatted message.
        if (error is BusinessException) {
            // Business errors with code 40409 are dropped, so the callback's onError is not called
            // for them.
            if (error.code != 40409) {
                errorCallback.onError(
                    BusinessException(
                        formattedMessage,
                        error.code
                    )
                )
            }
        } else if (error is HttpErrorException) {
            errorCallback.onError(
                HttpErrorException(
                    formattedMessage,
                    error.code
                )
            )
        } else if (error is ApiException) {
            // Other ApiException types are forwarded unchanged and keep their original message.
            errorCallback.onError(error)
        } else if (error is HttpException) {
            // This is Retrofit's HttpException for a non-2xx response. Listed statuses get fixed
            // text, and any other status becomes code -1, so a 429, for example, reaches the
            // callback as -1.
            when (error.code()) {
                400 -> errorCallback.onError(
                    HttpErrorException(
                        "请求语法有误",
                        400
                    )
                )
                401 -> errorCallback.onError(
                    HttpErrorException(
                        "请求认证失败",
                        401
                    )
                )
                403 -> errorCallback.onError(
                    HttpErrorException(
                        "没有访问权限",
                        403
                    )
                )
                404 -> errorCallback.onError(
                    HttpErrorException(
                        "请求资源不存在",
                        404
                    )
                )
                408 -> errorCallback.onError(
                    HttpErrorException(
                        "请求超时，请重试",
                        408
                    )
                )
                500 -> errorCallback.onError(
                    HttpErrorException(
                        "服务器内部维护中，请稍后重试!",
                        500
                    )
                )
                502 -> errorCallback.onError(
                    HttpErrorException(
                        "网关服务内部维护中，请稍后重试!",
                        502
                    )
                )
                503 -> errorCallback.onError(
                    HttpErrorException(
                        "服务不可用，请稍后重试!",
                        503
                    )
                )
                504 -> errorCallback.onError(
                    HttpErrorException(
                        "网关服务超时，请重试!",
                        504
                    )
                )
                else -> errorCallback.onError(
                    HttpErrorException(
                        "未知请求错误，请稍后重试!",
                        -1
                    )
                )
            }
        } else if (error is UnknownHostException) {
            // UnknownHostException and SocketTimeoutException are IOException subclasses, and
            // ConnectException is a SocketException, so each must be tested before its parent
            // branch below.
            errorCallback.onError(
                HttpErrorException(
                    "未知主机错误",
                    603
                )
            )
        } else if (error is SocketTimeoutException) {
            errorCallback.onError(
                HttpErrorException(
                    "请求超时，请重试",
                    601
                )
            )
        } else if (error is ConnectException) {
            errorCallback.onError(HttpErrorException(formattedMessage, 602))
        } else if (error is SocketException) {
            // Other socket failures and generic IOExceptions both report 408, the same code as an
            // HTTP 408 response.
            errorCallback.onError(
                HttpErrorException(
                    formattedMessage,
                    408
                )
            )
        } else if (error is IOException) {
            errorCallback.onError(
                HttpErrorException(
                    "网络连接失败，请检查网络",
                    408
                )
            )
        } else if (error is JsonParseException) {
            // Gson parse failures get 604; anything unmatched falls through to -1 with the
            // formatted message.
            errorCallback.onError(
                HttpErrorException(
                    formattedMessage,
                    604
                )
            )
        } else {
            errorCallback.onError(
                HttpErrorException(
                    formattedMessage,
                    -1
                )
            )
        }
    }

    override fun onError(error: Throwable) {
        // Without a callback the error is swallowed.
        if (callback == null) return
        // 格式化错误信息
        val messageRaw = error.localizedMessage
        // Blank or missing messages fall back to a fixed text, so the exceptions rebuilt in
        // dispatchError always have a non-empty message.
        val formattedMessage = if (messageRaw.isNullOrBlank()) {
            "未知网络错误"
        } else {
            messageRaw
        }

        if (callback is ErrorCallback) {
            dispatchError(error, callback, formattedMessage)
        } else {
            "" + formattedMessage
        }
    }

    /**
     * Runs on whatever thread delivers items; through ApiRequester that is the main thread.
     */
    override fun onNext(data: T) {
        callback?.onSuccess(data)
    }
}
