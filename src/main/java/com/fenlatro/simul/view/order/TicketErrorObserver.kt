package com.fenlatro.simul.view.order

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t

object TicketErrorObserver: t<ApiException> {
    override fun a(b: ApiException) {
        // Only shows the message; the screen is not changed and nothing is retried.
        ToastUtils.showToast(b.message.toString())
    }
}
