package com.fenlatro.simul.view.order

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t

object OrderErrorObserver: t<ApiException> {
    override fun a(b: ApiException) {
        // A null message is shown as the literal text "null".
        ToastUtils.showToast(b.message.toString())
    }

}
