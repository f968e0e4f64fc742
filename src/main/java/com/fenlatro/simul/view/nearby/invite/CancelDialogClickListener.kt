/*
 * Dialog button listener whose onClick ignores the dialog and the button index and does nothing.
 */
package com.fenlatro.simul.view.nearby.invite

import android.content.DialogInterface

/**
 * @描述 Dialog按钮点击事件: 什么也不做
 */
object CancelDialogClickListener : DialogInterface.OnClickListener{
    override fun onClick(p0: DialogInterface?, p1: Int) {

    }
}
