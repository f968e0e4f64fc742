/*
 * Fetches the full city list with no parameters and passes the getAllCities call and callback to
 * executeData.
 */
package app.repository

import com.fenlatro.simul.model.CityBucket
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback

class CityRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    fun loadCities(callback: ResultCallback<CityBucket>){
        executeData(
            apiService.getAllCities(),
            callback
        )
    }
}
