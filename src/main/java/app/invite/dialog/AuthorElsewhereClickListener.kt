/*
 * Click listener showing the same fixed toast, whatever view was clicked.
 */
package app.invite.dialog

import android.view.View
import app.util.showToast

object AuthorElsewhereClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        showToast("TA表示已在其它平台购买，咱也不敢问")
    }
}
