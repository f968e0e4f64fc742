package app.common.arch.mvvm

/**
 * 业务异常，请求没有出现错误，但是接口返回的状态码不是200
 */
class BusinessException(message: String, code: Int) : ApiException(message, code)
