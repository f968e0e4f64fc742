package app.moment.feed

import androidx.lifecycle.Observer

import com.fenlatro.simul.model.Msg

import h.r.a.f_2

/**
 * Stateless singleton, so one instance serves every registration.
 */
object MsgObserver : Observer<Msg> {
    override fun onChanged(msg: Msg) {
        f_2.b(msg.msg)
    }
}
