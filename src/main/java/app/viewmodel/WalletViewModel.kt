/*
 * Loads wallet details, withdrawal settings, saved payees and transfer history from
 * WalletRepository and submits withdrawals, posting each result to its own LiveData. Every request
 * reports failures on the one shared error LiveData. Transfers are paged through transferPageInfo,
 * which is reset for a fresh load and replaced after each successful page. Payees are taken from a
 * paged response without keeping its page info.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PageInfo
import com.fenlatro.simul.model.PagedBucket
import com.fenlatro.simul.model.Payee
import com.fenlatro.simul.model.Transfer
import com.fenlatro.simul.model.WalletInfo
import com.fenlatro.simul.model.WithdrawConfig

import app.common.arch.mvvm.ApiException
import app.common.arch.mvvm.ErrorCallback
import app.core.viewmodel.EventViewModel
import app.repository.WalletRepository

class WalletViewModel : EventViewModel() {
    val error = MutableLiveData<ApiException>()
    val walletInfo = MutableLiveData<WalletInfo>()
    val withdrawConfig = MutableLiveData<WithdrawConfig>()
    /**
     * Receives the reply to withdraw.
     */
    val msg = MutableLiveData<Msg>()
    val payees = MutableLiveData<List<Payee>>()
    val transfers = MutableLiveData<List<Transfer>>()
    private val walletRepository = WalletRepository(this)
    var transferPageInfo: PageInfo? = null

    /**
     * Every argument, including the nullable id and the amount, goes unchanged into the
     * repository's addPayee call. The returned Msg is posted to msg.
     */
    fun withdraw(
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
        userType: Int
    ) {
        walletRepository.addPayee(
            amount,
            account,
            accountName,
            accountType,
            bankName,
            branchName,
            id,
            payeeEmail,
            payeeName,
            payeePhone,
            type,
            userId,
            userType,
            object : ErrorCallback<Msg> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: Msg) {
                    msg.postValue(data)
                }
            })
    }

    fun loadWithdrawConfig() {//加载提现配置
        walletRepository.getWithdrawConfig(object : ErrorCallback<WithdrawConfig> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: WithdrawConfig) {
                withdrawConfig.postValue(data)
            }
        })
    }

    fun loadPayees() {//加载提现账号
        // Only the bucket's items are kept; no page info is passed in or stored.
        walletRepository.listPayees(object : ErrorCallback<PagedBucket<Payee>> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: PagedBucket<Payee>) {
                payees.postValue(data.items)
            }
        })
    }


    fun loadWalletInfo() {
        walletRepository.getWalletInfo(object : ErrorCallback<WalletInfo> {
            override fun onError(exception: ApiException) {
                error.postValue(exception)
            }

            override fun onSuccess(data: WalletInfo) {
                walletInfo.postValue(data)
            }
        })
    }


    /**
     * loadMore=false clears transferPageInfo so the first page is fetched; loadMore=true continues
     * from the last success. Each post carries one page, not the accumulated list.
     */
    fun loadTransfers(loadMore: Boolean, userId: String) {
        if (!loadMore) transferPageInfo = null
        walletRepository.listTransfers(
            transferPageInfo,
            userId,
            object : ErrorCallback<PagedBucket<Transfer>> {
                override fun onError(exception: ApiException) {
                    error.postValue(exception)
                }

                override fun onSuccess(data: PagedBucket<Transfer>) {
                    // Set before the items are posted; on error it stays unchanged, so repeating
                    // the call retries the same page.
                    transferPageInfo = data.pageInfo
                    transfers.postValue(data.items)
                }
            })
    }

}
