package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import e.q.t
import com.orhanobut.logger.Logger

/**
 * Passes the exception message to f_2.b. A null exception throws.
 */
object LogErrorObserver : t<ApiException?> {
    override fun a(t: ApiException?) {
        Logger.d(t!!.message)
    }
}
