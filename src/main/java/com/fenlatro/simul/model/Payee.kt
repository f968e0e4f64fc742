package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 收款人: a withdrawal payee (bank account), picked in WithdrawPayeeActivity and handed back to
 * WithdrawOfBankActivity.
 */
@Parcelize
data class Payee(
    var id: String? = null,
    var type: String? = null,           // 收款方式, e.g. "BANK"
    var accountType: String? = null,    // 账户类型, e.g. "PERSONNEL"
    var account: String? = null,        // 收款账号
    var accountName: String? = null,    // 收款账户名
    var bankName: String? = null,       // 开户行名称
    var branchName: String? = null,     // 支行名
    var payeeName: String? = null,      // 收款人名字
    var payeePhone: String? = null,     // 收款人手机号
    var payeeEmail: String? = null      // 收款人邮箱
) : Parcelable
