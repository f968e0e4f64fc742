package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import e.q.t
import h.r.a.f_2

/**
 * Passes the message string to f_2.c. A null exception throws.
 */
object LogVersionErrorObserver : t<ApiException?> {
    override fun a(t: ApiException?) {
        f_2.c(t!!.message.toString())
    }
}
