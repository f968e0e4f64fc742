/*
 * A dialog click listener that closes the dialog it was clicked in.
 */
package com.fenlatro.simul.view.main.explore

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
