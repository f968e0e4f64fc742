package app.share.dialog

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import com.orhanobut.logger.Logger

object ErrorLogObserver: Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        // Handles errors the same way as ShareErrorObserver, with the message passed unchanged to
        // Logger.d.
        Logger.d(e.message)
    }

}
