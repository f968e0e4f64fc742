package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t

object ErrorToastObserver : t<ApiException> {
    /**
     * A null message shows as the literal text "null", via Kotlin's toString.
     */
    override fun a(e: ApiException) {
        ToastUtils.showToast(e.message.toString())
    }
}
