package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import e.q.t
import h.r.a.f_2

object ErrorDialogObserver : t<ApiException> {
    /**
     * The message goes on as is and may be null; unlike the toast observers, it is not turned into
     * text.
     */
    override fun a(e: ApiException) {
        f_2.b(e.message)
    }
}
