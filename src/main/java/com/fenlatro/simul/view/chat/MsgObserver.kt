/*
 * A shared observer that toasts each emitted Msg's msg text; string interpolation shows a null
 * text as "null".
 */
package com.fenlatro.simul.view.chat

import androidx.lifecycle.Observer
import app.util.ToastUtils
import com.fenlatro.simul.model.Msg

object MsgObserver : Observer<Msg> {
	override fun onChanged(msg: Msg) {
		ToastUtils.showToast("${msg.msg}")
	}
}
