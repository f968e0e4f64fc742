/*
 * Click listener that ignores its view and shows a fixed toast.
 */
package app.invite.dialog

import android.view.View
import app.util.showToast

object BoughtElsewhereAltClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        showToast("在其他平台购买过啦")
    }
}
