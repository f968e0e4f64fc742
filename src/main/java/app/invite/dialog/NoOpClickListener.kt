/*
 * Dialog button listener that does nothing, whichever button was pressed.
 */
package app.invite.dialog

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
