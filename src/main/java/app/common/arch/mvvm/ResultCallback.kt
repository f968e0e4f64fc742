/*
 * Single-method success callback; contravariant in T, so broader callbacks fit narrower requests.
 */
package app.common.arch.mvvm

/**
 * 事件回调接口（一般用于处理异步请求结果）
 */
interface ResultCallback<in T> {
    fun onSuccess(data: T)
}
