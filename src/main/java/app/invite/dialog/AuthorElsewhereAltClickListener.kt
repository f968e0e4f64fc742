/*
 * Click listener that ignores the view and shows one fixed toast.
 */
package app.invite.dialog

import android.view.View
import app.util.showToast

object AuthorElsewhereAltClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        showToast("TA表示已在其它平台购买，咱也不敢问")
    }
}
