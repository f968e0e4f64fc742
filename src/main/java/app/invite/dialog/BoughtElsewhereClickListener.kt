/*
 * Click listener showing one fixed toast text on every click.
 */
package app.invite.dialog

import android.view.View
import app.util.showToast

object BoughtElsewhereClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        showToast("在其他平台购买过啦")
    }
}
