/*
 * Writes the message of each emitted ApiException to the debug log, nothing else.
 */
package com.fenlatro.simul.view.main

import app.common.arch.mvvm.ApiException
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger

object ErrorDialogObserver : Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        Logger.d(e.message)
    }
}
