package app.share.dialog

import androidx.lifecycle.Observer
import com.fenlatro.simul.model.Msg
import com.orhanobut.logger.Logger

/**
 * Passes the text of each share message to Logger.d and keeps no state.
 */
object MsgObserver: Observer<Msg> {
    override fun onChanged(msg: Msg) {
        Logger.d(msg.msg)
    }
}
