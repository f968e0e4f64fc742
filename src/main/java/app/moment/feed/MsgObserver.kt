/*
 * Logs the text of each Msg delivered by a LiveData it observes.
 */
package app.moment.feed

import androidx.lifecycle.Observer

import com.fenlatro.simul.model.Msg

import com.orhanobut.logger.Logger

object MsgObserver : Observer<Msg> {
    override fun onChanged(msg: Msg) {
        Logger.d(msg.msg)
    }
}
