/*
 * Singleton observer for failed invite requests that shows the message text of each ApiException
 * it receives as a toast.
 */
package com.fenlatro.simul.view.nearby.invite

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import androidx.lifecycle.Observer

/**
 * @描述 邀约请求失败观察者
 */
object InviteFailureObserver : Observer<ApiException> {
    override fun onChanged(b: ApiException) {
        ToastUtils.showToast(b.message.toString())
    }
}
