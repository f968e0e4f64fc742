/*
 * Shows each emitted ApiException's message as a toast; a null message shows as "null".
 */
package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

object ErrorHintObserver : Observer<ApiException> {
    override fun onChanged(t: ApiException) {
        ToastUtils.showToast(t.message.toString())
    }
}
