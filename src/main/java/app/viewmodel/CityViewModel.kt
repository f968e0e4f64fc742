/*
 * Requests the city list from CityRepository and posts the CityBucket to cities on success or the
 * ApiException to error on failure.
 */
package app.viewmodel

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.repository.CityRepository
import app.core.viewmodel.EventViewModel
import com.fenlatro.simul.model.CityBucket
import androidx.lifecycle.MutableLiveData

class CityViewModel : EventViewModel(){
    val error = MutableLiveData<ApiException>()
    val cities = MutableLiveData<CityBucket>()

    private val cityRepo = CityRepository(this)

    fun loadCities() {
        cityRepo.loadCities(object : ErrorCallback<CityBucket> {
            override fun onSuccess(data: CityBucket) {
                // postValue works from any thread; observers receive the value later on the main
                // thread.
                cities.postValue(data)
            }

            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }
        })
    }
}
