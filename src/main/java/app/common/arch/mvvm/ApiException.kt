/*
 * Exception that carries a numeric code with its message; constructors without a code use -1.
 */
package app.common.arch.mvvm

/**
 * 接口异常（未请求到数据）
 */
open class ApiException(message: String?, val code: Int) : RuntimeException(message) {
    constructor(code: Int, message: String?) : this(message, code)

    constructor(message: String?) : this(message, -1)
}
