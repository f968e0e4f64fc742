/*
 * Requests the sales statistics on each loadStats call and publishes either the SaleStDetail in
 * saleDetail or the ApiException in error. Both use postValue, so the repository may answer on any
 * thread and observers hear of it on the main thread.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.SaleApi
import com.fenlatro.simul.model.SaleStDetail

/** 我的售卖统计 (SaleDetailActivity): the signed-in account's sales figures. */
class SaleViewModel : EventViewModel() {

    val error = MutableLiveData<ApiException>()

    val saleDetail = MutableLiveData<SaleStDetail>()

    private val saleRepository = SaleApi(this)

    fun loadStats() {
        saleRepository.getSaleStatistic(object : ErrorCallback<SaleStDetail> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: SaleStDetail) {
                saleDetail.postValue(data)
            }
        })
    }
}
