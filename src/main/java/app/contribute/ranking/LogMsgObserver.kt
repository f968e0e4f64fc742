package app.contribute.ranking

import com.fenlatro.simul.model.Msg
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger

/**
 * Passes the message text to Logger.d. A null Msg throws.
 */
object LogMsgObserver : Observer<Msg?> {
    override fun onChanged(t: Msg?) {
        Logger.d(t!!.msg)
    }
}
