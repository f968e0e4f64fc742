package com.fenlatro.simul.view.activity

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

/**
 * Shared stateless observer. A null message is shown as the text "null".
 */
object MessageObserver : Observer<ApiException> {
    override fun onChanged(apiException: ApiException) {
        ToastUtils.showToast(apiException.message.toString())
    }
}
