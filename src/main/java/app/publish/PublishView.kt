/*
 * Implemented by the publishing screen. The presenter reports errors, loading state, publish
 * limits and the created moment through these calls.
 */
package app.publish

import app.common.arch.mvvm.ApiException
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.PublishConfigParam

/**
 * The publishing screen as PublishPresenterImpl drives it.
 */
interface PublishView {
    fun setPresenter(presenter: PublishPresenter)

    fun showOptions(e: ApiException)

    fun setLoading(loading: Boolean)

    fun showConfig(param: PublishConfigParam)

    fun showMoment(moment: Moment)
}
