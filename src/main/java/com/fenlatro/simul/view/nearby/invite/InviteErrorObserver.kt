/*
 * LiveData observer for invite request errors: it turns each emitted ApiException's message into a
 * String and passes it to ToastUtils.showToast.
 */
package com.fenlatro.simul.view.nearby.invite

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

/**
 * @描述 邀约请求异常观察者
 */
object InviteErrorObserver : Observer<ApiException> {
    override fun onChanged(b: ApiException) {
        ToastUtils.showToast(b.message.toString())
    }
}
