package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import e.q.t
import com.orhanobut.logger.Logger

/**
 * Passes the message string to f_2.c. A null exception throws.
 */
object LogVersionErrorObserver : t<ApiException?> {
    override fun a(t: ApiException?) {
        Logger.d(t!!.message.toString())
    }
}
