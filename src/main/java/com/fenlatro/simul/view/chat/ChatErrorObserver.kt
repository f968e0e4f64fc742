/*
 * Shows the message of each observed ApiException as a toast. The exception must be non-null.
 */
package com.fenlatro.simul.view.chat

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.util.showToast

object ChatErrorObserver : Observer<ApiException> {
    override fun onChanged(t: ApiException?) {
        showToast(t!!.message.toString())
    }
}
