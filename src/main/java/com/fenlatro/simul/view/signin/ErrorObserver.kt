/*
 * A shared observer that shows the message of each ApiException it receives as a toast.
 */
package com.fenlatro.simul.view.signin

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object ErrorObserver : Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}
