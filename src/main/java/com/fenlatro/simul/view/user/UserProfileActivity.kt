package com.fenlatro.simul.view.user

import android.content.DialogInterface
import androidx.lifecycle.Observer
import com.fenlatro.simul.model.Msg
import app.common.arch.mvvm.ApiException
import app.util.ToastUtils
import shared.logging.api.Logger2

/**
 * Same behaviour as ErrorToastObserver. A null message is shown as the text "null".
 */
object ErrorToastObserver2 : Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }
}

/**
 * Only logs the error; the user sees nothing.
 */
object ErrorMessageObserver : Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        Logger2.log(error.message)
    }
}

object MessageObserver : Observer<Msg> {
    override fun onChanged(msg: Msg) {
        Logger2.log(msg.msg)
    }
}

object ErrorToastObserver : Observer<ApiException> {
    override fun onChanged(error: ApiException) {
        ToastUtils.showToast(error.message.toString())

    }
}

/**
 * Ignores every click, for dialog buttons that need a listener but no action.
 */
object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
