package app.share.dialog

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import h.r.a.f_2

object ErrorLogObserver: Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        // Handles errors the same way as ShareErrorObserver, with the message passed unchanged to
        // f_2.b.
        f_2.b(e.message)
    }

}
