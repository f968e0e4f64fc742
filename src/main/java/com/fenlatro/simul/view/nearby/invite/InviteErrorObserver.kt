package com.fenlatro.simul.view.nearby.invite

import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import e.q.t

/**
 * @描述 邀约请求异常观察者
 */
object InviteErrorObserver : t<ApiException> {
    override fun a(b: ApiException) {
        // toString() shows a null message as the text "null" instead of failing.
        ToastUtils.showToast(b.message.toString())
    }
}
