package app.moment.feed

import androidx.lifecycle.Observer

import app.common.arch.mvvm.ApiException

import h.r.a.f_2

/**
 * Stateless singleton; only the exception's message is passed on.
 */
object ErrorObserver : Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        f_2.b(e.message)
    }

}
