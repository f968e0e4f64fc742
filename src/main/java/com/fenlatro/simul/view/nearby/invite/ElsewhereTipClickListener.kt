/*
 * Singleton click listener that shows the same fixed bought-elsewhere toast on every click,
 * whatever the view.
 */
package com.fenlatro.simul.view.nearby.invite

import android.view.View
import app.util.ToastUtils

object ElsewhereTipClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
        ToastUtils.showToast("TA表示已在其它平台购买，咱也不敢问")
    }
}
