package app.share.dialog

import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import com.orhanobut.logger.Logger

object ShareErrorObserver: Observer<ApiException> {
    override fun onChanged(e: ApiException) {
        // The error message, which may be null, goes straight to Logger.d.
        Logger.d(e.message)
    }
}
