/*
 * Stateless click listener that ignores the clicked view and always shows one fixed toast text.
 */
package com.fenlatro.simul.view.nearby.invite

import android.view.View
import app.util.ToastUtils

object ElsewherePurchaseTipClickListener : View.OnClickListener{
    override fun onClick(p0: View?) {
        ToastUtils.showToast("TA表示已在其它平台购买，咱也不敢问")
    }
}
