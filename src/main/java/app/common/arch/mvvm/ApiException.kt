package app.common.arch.mvvm

/**
 * 接口异常（未请求到数据）
 */
abstract class ApiException(message: String, val code: Int) : RuntimeException(message)
