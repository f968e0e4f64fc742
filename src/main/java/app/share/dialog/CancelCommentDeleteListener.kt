/*
 * No-op click listener for the cancel button of comment-deletion prompts.
 */
package app.share.dialog

import android.content.DialogInterface

object CancelCommentDeleteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
