/*
 * Groups the contributor-related reads. Most methods pass their argument, if any, straight to the
 * service call. Only loadContributors builds a paged JSON body, with pageInfo when given and
 * userId under params. Every call and its callback are handed to executeData.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.ContributeCategoryData
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.CsContact
import com.fenlatro.simul.model.GravityInfo
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.SupportInfo
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class ContributeRepository(baseViewModelEvent: ViewCallback) : ApiRequester(baseViewModelEvent) {
    fun loadContactInfo(callback: ResultCallback<CsContact>){
        executeData(
            apiService.getSettleInContact(),
            callback
        )
    }

    fun loadContributors(
        info: PageInfo?,
        userId: String,
        callback: ResultCallback<PagedBucket<ContributeUser>>
    ) {
        val paramsJson = JSONObject()

        if (info != null)
            paramsJson["pageInfo"] = JSON.toJSON(info) as JSONObject

        // userId is the only filter, giving {"params":{"userId":...}} plus an optional pageInfo.
        paramsJson["params"] = JSONObject().also { it["userId"] = userId }

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)

        executeData(
            apiService.listContributeUsers(body),
            callback
        )
    }

    /**
     * userId goes to getGravityInfo as a direct argument, with no JSON body.
     */
    fun loadGravityInfo(userId: String, callback: ResultCallback<GravityInfo>){
        executeData(
            apiService.getGravityInfo(userId),
            callback
        )
    }

    /**
     * Takes no input; the result comes from getContributeRules as ContributeCategoryData.
     */
    fun loadContributeCategories(callback: ResultCallback<ContributeCategoryData>){
        executeData(
            apiService.getContributeRules(),
            callback
        )
    }

    /**
     * As with loadGravityInfo, userId is a plain argument rather than a body field.
     */
    fun loadSupportInfo(userId: String, callback: ResultCallback<SupportInfo>){
        executeData(
            apiService.getSupportRules(userId),
            callback
        )
    }
}
