/*
 * Toasts each emitted ApiException's message, then logs it at debug level; a null message becomes
 * "null" in both.
 */
package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger

object ErrorLogToastObserver : Observer<ApiException> {
    override fun onChanged(t: ApiException) {
        ToastUtils.showToast(t.message.toString())
        Logger.d(t.message.toString())
    }
}
