/*
 * Shows each ApiException it receives as a toast; a null message is shown as the text "null".
 */
package com.fenlatro.simul.view.common

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

internal object BrandErrorObserver : Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}
