package app.contribute.ranking

import app.common.arch.mvvm.ApiException
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger

/**
 * Passes the exception message to Logger.d. A null exception throws.
 */
object LogErrorObserver : Observer<ApiException?> {
    override fun onChanged(t: ApiException?) {
        Logger.d(t!!.message)
    }
}
