/*
 * Toasts the message of each failed request; a null emission throws because the value is forced
 * non-null.
 */
package com.fenlatro.simul.view.common

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object BIntroErrorObserver : Observer<ApiException> {
    override fun onChanged(it: ApiException?) {
        ToastUtils.showToast(it!!.message.toString())
    }
}
