/*
 * A shared observer that shows the text of each Msg it receives as a toast.
 */
package com.fenlatro.simul.view.signin

import androidx.lifecycle.Observer
import app.util.ToastUtils
import com.fenlatro.simul.model.Msg

object MessageObserver : Observer<Msg> {
    override fun onChanged(msg: Msg) {
        ToastUtils.showToast(msg.msg.toString())
    }
}
