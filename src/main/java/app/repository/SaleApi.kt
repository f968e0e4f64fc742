/*
 * Requests the sales statistics with an empty JSON object as the body. ApiRequester.executeData
 * hands the result to the callback.
 */
package app.repository

import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import app.repository.JsonMedia.jsonMediaType
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.SaleStDetail
import okhttp3.RequestBody.Companion.toRequestBody

class SaleApi(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    /**
     * 售卖统计
     */
    fun getSaleStatistic(resultCallback: ResultCallback<SaleStDetail>) {
        // No fields are set, so the body is just {}.
        val body = JSONObject().toString().toRequestBody(jsonMediaType)
        executeData(apiService.getSaleStatistic(body), resultCallback)
    }
}
