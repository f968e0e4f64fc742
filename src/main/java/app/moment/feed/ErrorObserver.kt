/*
 * Logs the message of each ApiException delivered by a LiveData it observes.
 */
package app.moment.feed

import androidx.lifecycle.Observer

import app.common.arch.mvvm.ApiException

import com.orhanobut.logger.Logger

object ErrorObserver : Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        Logger.d(e.message)
    }

}
