/*
 * Shared LiveData observer: for each ApiException it closes the loading dialog, then toasts the
 * message, shown as "null" when the message is null.
 */
package com.fenlatro.simul.view.common

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.widget.LoadingDialog
import app.util.ToastUtils

object ErrorToastObserver : Observer<ApiException> {
    override fun onChanged(t: ApiException) {
        LoadingDialog.dismiss()

        ToastUtils.showToast(t.message.toString())
    }
}
