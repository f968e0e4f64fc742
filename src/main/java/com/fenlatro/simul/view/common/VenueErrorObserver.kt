package com.fenlatro.simul.view.common

import e.q.t
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

internal object VenueErrorObserver : t<ApiException> {
    /**
     * Shows the error text as a toast; a null message shows "null".
     */
    override fun a(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}
