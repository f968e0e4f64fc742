package app.contribute.ranking

import com.fenlatro.simul.model.Msg
import e.q.t
import h.r.a.f_2

/**
 * Passes the message text to f_2.b. A null Msg throws.
 */
object LogMsgObserver : t<Msg?> {
    override fun a(t: Msg?) {
        f_2.b(t!!.msg)
    }
}
