/*
 * Lifecycle observer that shows each ApiException's message as a toast, or null when missing.
 */
package com.fenlatro.simul.view.publish

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

internal object ToastErrorObserver: Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}
