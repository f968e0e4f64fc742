package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t
import com.orhanobut.logger.Logger

object ErrorLogToastObserver : t<ApiException> {
    override fun a(t: ApiException) {
        // A null message becomes "null", and that same text goes to both calls.
        ToastUtils.showToast(t.message.toString())
        Logger.d(t.message.toString())
    }
}
