/*
 * Shared observer for OrderViewModel errors in OrderDetailActivity that converts each
 * ApiException's message to a String and toasts it.
 */
package com.fenlatro.simul.view.order

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

object OrderErrorObserver: Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }

}
