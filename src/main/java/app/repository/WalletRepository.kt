/*
 * Builds wallet requests and passes each call, with its ResultCallback, to executeData.
 * listPayees, getWalletInfo and getWithdrawConfig post an empty JSON object, and listTransfers
 * posts the usual pageInfo and params pair. addPayee posts payee details together with an amount
 * to apiService.withdrawWallet.
 */
package app.repository

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.Payee
import com.fenlatro.simul.model.Transfer
import com.fenlatro.simul.model.WalletInfo
import com.fenlatro.simul.model.WithdrawConfig
import app.common.arch.mvvm.ApiRequester
import app.common.arch.mvvm.ResultCallback
import app.common.arch.mvvm.ViewCallback
import okhttp3.RequestBody.Companion.toRequestBody

class WalletRepository(
        baseViewModelEvent: ViewCallback
) : ApiRequester(baseViewModelEvent) {

    fun listPayees(
            callback: ResultCallback<PagedBucket<Payee>>
    ) {
        // No keys are set, so the serialized body is just {}.
        val paramsJson = JSONObject()

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listPayees(body), callback)
    }

    fun getWalletInfo(callback: ResultCallback<WalletInfo>) {
        val paramsJson = JSONObject()

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.getWallet(body), callback)
    }

    fun listTransfers(
            info: PageInfo?,
            userId: String,
            callback: ResultCallback<PagedBucket<Transfer>>) {
        val paramsJson = JSONObject()
        // pageInfo is omitted when info is null; params carries only userId.
        info?.run { paramsJson["pageInfo"] = JSON.toJSON(this) as JSONObject }

        val map = JSONObject()
        map["userId"] = userId
        paramsJson["params"] = map

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.listTransfers(body), callback)
    }

    fun addPayee(
            amount: String,
            account: String,
            accountName: String,
            accountType: String,
            bankName: String,
            branchName: String,
            id: String?,
            payeeEmail: String,
            payeeName: String,
            payeePhone: String,
            type: String,
            userId: String,
            userType: Int,
            callback: ResultCallback<Msg>) {
        val map = JSONObject()
        // id is put even when null; fastjson's default serialization skips null values, so a null
        // id leaves the key out of the payee object.
        map["id"] = id
        map["account"] = account
        map["accountName"] = accountName
        map["accountType"] = accountType
        map["bankName"] = bankName
        map["branchName"] = branchName
        map["payeeEmail"] = payeeEmail
        map["payeeName"] = payeeName
        map["payeePhone"] = payeePhone
        map["type"] = type
        map["userId"] = userId
        // userType is an Int, so it serializes as a JSON number, while the other payee fields are
        // strings.
        map["userType"] = userType
        val paramsJson = JSONObject()
        // Resulting body: {"payee":{...},"amount":amount}, with amount kept as a string outside
        // the payee object.
        paramsJson["payee"] = map
        paramsJson["amount"] = amount

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.withdrawWallet(body), callback)
    }

    fun getWithdrawConfig(callback: ResultCallback<WithdrawConfig>) {
        val paramsJson = JSONObject()

        val body = paramsJson.toString().toRequestBody(JsonMedia.jsonMediaType)
        executeData(apiService.prepareWithdraw(body), callback)
    }
}
