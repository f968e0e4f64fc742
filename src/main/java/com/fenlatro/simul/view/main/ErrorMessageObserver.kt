package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import e.q.t
import com.orhanobut.logger.Logger

object ErrorMessageObserver : t<ApiException> {
    /**
     * The message goes on as is and may be null; unlike the toast observers, it is not turned into
     * text.
     */
    override fun a(e: ApiException) {
        Logger.d(e.message)
    }
}
