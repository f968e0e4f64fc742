package app.share.dialog

import androidx.lifecycle.Observer
import com.fenlatro.simul.model.Msg
import com.orhanobut.logger.Logger

object MsgLogObserver : Observer<Msg> {

    override fun onChanged(msg: Msg) {
        // Handles messages the same way as MsgObserver, with the text going straight to Logger.d.
        Logger.d(msg.msg)
    }
}
