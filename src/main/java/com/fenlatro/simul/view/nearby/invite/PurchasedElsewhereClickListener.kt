/*
 * Click listener that ignores the clicked view and shows a fixed toast saying the item was bought
 * elsewhere.
 */
package com.fenlatro.simul.view.nearby.invite

import android.view.View
import app.util.ToastUtils

object PurchasedElsewhereClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ToastUtils.showToast("在其他平台购买过啦")
    }
}
