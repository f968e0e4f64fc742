/*
 * Click handler that shows one fixed toast saying the item was already bought on another platform.
 */
package com.fenlatro.simul.view.nearby.invite

import android.view.View
import app.util.ToastUtils

// 在其它平台购买的点击
object BoughtElsewhereClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
        ToastUtils.showToast("在其他平台购买过啦")
    }
}
