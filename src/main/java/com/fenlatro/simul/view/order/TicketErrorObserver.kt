/*
 * Shared observer for BoxOfficeViewModel errors in OrderDetailActivity that toasts each
 * ApiException's message as a String.
 */
package com.fenlatro.simul.view.order

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

object TicketErrorObserver: Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}
