/*
 * Shows the message of each ApiException it observes as a toast.
 */
package com.fenlatro.simul.wxapi

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object PayErrorObserver : Observer<ApiException> {
    override fun onChanged(t: ApiException) {
        ToastUtils.showToast(t.message.toString())
    }
}
