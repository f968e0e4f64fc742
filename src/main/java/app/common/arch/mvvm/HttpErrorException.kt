package app.common.arch.mvvm

/**
 * 请求错误异常，标准的http请求错误
 * 应用层错误缺省状态码为-1
 */
class HttpErrorException(message: String, code: Int) : ApiException(message, code)
