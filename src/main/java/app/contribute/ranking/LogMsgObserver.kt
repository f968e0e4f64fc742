package app.contribute.ranking

import com.fenlatro.simul.model.Msg
import e.q.t
import com.orhanobut.logger.Logger

/**
 * Passes the message text to f_2.b. A null Msg throws.
 */
object LogMsgObserver : t<Msg?> {
    override fun a(t: Msg?) {
        Logger.d(t!!.msg)
    }
}
