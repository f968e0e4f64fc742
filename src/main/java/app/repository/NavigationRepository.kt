package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import com.fenlatro.simul.model.NavigationSuite

class NavigationRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {

    /**
     * g is passed through unchanged to the service call, with no JSON body built.
     */
    fun fetchNavigation(g: String, callback: ResultCallback<NavigationSuite>) {
        executeData(apiService.getNavigationSuite(g), callback)
    }
}
