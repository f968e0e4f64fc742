/*
 * Shared LiveData observer that shows each ApiException's message as a toast.
 */
package com.fenlatro.simul.view.activity

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object MessageObserver : Observer<ApiException> {
    override fun onChanged(apiException: ApiException) {
        ToastUtils.showToast(apiException.message.toString())
    }
}
