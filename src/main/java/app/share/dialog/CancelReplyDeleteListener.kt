/*
 * No-op click listener for the cancel button of reply-deletion prompts.
 */
package app.share.dialog

import android.content.DialogInterface

object CancelReplyDeleteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
