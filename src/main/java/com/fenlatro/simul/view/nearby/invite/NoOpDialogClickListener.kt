/*
 * Dialog button listener that takes no action for any dialog or button index.
 */
package com.fenlatro.simul.view.nearby.invite

import android.content.DialogInterface

// 没有动作的按钮点击
object NoOpDialogClickListener : DialogInterface.OnClickListener{
    override fun onClick(p0: DialogInterface?, p1: Int) {

    }
}
