/*
 * Parcelable record of one account ledger entry, with owner, initiator, amount, reason, status and
 * timestamps, passable between Android components in a Bundle.
 */
package com.fenlatro.simul.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Every property has a default, so Transfer() yields strings null, amount 0.0 and times 0, while
 * userType 0 reads as a member rather than unset.
 */
@Parcelize
data class Transfer(
        var id: String? = null, //'流水记录ID',
        var resourceUserId: String? = null,//'资源拥有者ID',
        var resourceUserType: String? = null,//'资源拥有者类型：Owner-会员或资源拥有者；Talent-Talent用户',
        var userId: String? = null,//'发起人ID',
        var userType: Int = 0,//'发起人类型：0为会员或资源拥有者，  1为Talent用户',
        var transferType: String? = null,//'流水类型',
        var changeType: String? = null,//'变动类型',
        var amount: Double = 0.0,//'变动金额',
        var reason: String? = null,//'变动原因: pubublicity，补衬托或显示数据,transfer，个人账转到共享账，extract,从共享账提现',
        var status: String? = null,//'状态，如果为提现，则：申请提现-已提交，申请通过-已打款，申请失败，取消提现',
        var requestTime: Long = 0,//'申请时间',
        var operateTime: Long = 0,//'最后处理时间',
        var payeeId: String? = null,//'收款人Id，即提现银行账户ID',
        var bankStatementNo: String? = null,//'对账号Id，即银行回调流水号',
        var operatorId: String? = null//'操作人ID，管理员或系统，补衬托数字的情况下',
) : Parcelable
