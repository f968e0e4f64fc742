package app.invite.dialog

import app.common.arch.mvvm.ApiException
import app.client.core.util.showToast
import e.q.t

object ErrorToastObserverTwo : t<ApiException> {
    override fun a(t: ApiException) {
        // A null message is shown as the text "null", because toString is called on the nullable
        // message.
        showToast(t.message.toString())
    }
}
