/*
 * Fetches two kinds of data through NavigationRepository: a NavigationSuite keyed by g, and a
 * GParam keyed by id, type and h5. Each callback writes its result to its own LiveData, while
 * failures from both calls share the error field.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.NavigationRepository
import com.fenlatro.simul.model.NavigationSuite
import com.fenlatro.simul.model.GParam

class NavigationViewModel : EventViewModel() {

    private val repository = NavigationRepository(this)
    val navigationSuite = MutableLiveData<NavigationSuite>()
    val error = MutableLiveData<ApiException>()

    fun loadNavigationSuite(g: String) {
        repository.fetchNavigation(
            g,
            object : ErrorCallback<NavigationSuite> {
                override fun onError(exception: ApiException) {
                    error.value = exception
                }

                override fun onSuccess(data: NavigationSuite) {
                    navigationSuite.value = data
                }
            }
        )
    }

    /**
     * Kept private and handed out through getGParamLiveData, but that getter still returns the
     * mutable instance.
     */
    private val gParam = MutableLiveData<GParam>()

    fun getGParamLiveData() = gParam
    /**
     * Returns the same object as the public error field.
     */
    fun getErrorLiveData() = error

    /**
     * id and h5 may be null and are forwarded as given; only type is non-null.
     */
    fun loadGParam(id: String?, type: String, h5: String?) {
        repository.fetchGParam(id, type, h5, object : ErrorCallback<GParam> {
            override fun onError(exception: ApiException) {
                error.value = exception
            }

            override fun onSuccess(data: GParam) {
                gParam.value = data
            }
        })
    }
}
