/*
 * Shows a failed request's message as a toast; the value is forced non-null, so a null emission
 * throws.
 */
package com.fenlatro.simul.view.city

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils

object SelectCityErrorObserver : Observer<ApiException> {
    override fun onChanged(it: ApiException?) {
        ToastUtils.showToast(it!!.message.toString())
    }
}
