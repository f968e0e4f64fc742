/*
 * Collects payee bank details for the amount passed in from WithdrawActivity and submits a
 * withdrawal through WalletViewModel. The fields can be typed by hand or filled from a payee
 * chosen in WithdrawPayeeActivity, whose result arrives in onActivityResult under request code 256
 * and is kept in payee. Submitting checks that every field is non-empty, calls withdraw, and makes
 * the button unclickable until the msg or error observer fires. On msg, the activity posts
 * WithdrawSuccessEvent, which also finishes the subscribed WithdrawActivity, and then finishes
 * itself.
 */
package com.fenlatro.simul.view.wallet

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.event.WithdrawSuccessEvent
import app.util.ToastUtils
import app.viewmodel.WalletViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Payee
import org.greenrobot.eventbus.EventBus

class WithdrawOfBankActivity : BaseActivity() {

    /**
     * Assigns walletViewModel and observes the outcome of withdraw; both observers make the submit
     * button clickable again, undoing the lock set after the call.
     */
    override fun getViewModelList(): List<EventViewModel> {
        return mutableListOf<EventViewModel>().apply {
            walletViewModel = obtainViewModel(WalletViewModel::class.java)
            add(walletViewModel)
            walletViewModel.msg.observe(this@WithdrawOfBankActivity) {
                findViewById<Button>(R.id.submit_button).isClickable = true
                ToastUtils.showToast("提现申请成功\n 我们会尽快处理 ：)")
                // Posted before finish so that WithdrawActivity, subscribed on the default
                // EventBus, closes as well.
                EventBus.getDefault().post(WithdrawSuccessEvent(0, null))
                finish()
            }
            walletViewModel.error.observe(this@WithdrawOfBankActivity) {
                findViewById<Button>(R.id.submit_button).isClickable = true
                ToastUtils.showToast(it.message.toString())
            }
        }
    }

    /**
     * The last payee returned from WithdrawPayeeActivity; while it is null, submit sends a null id
     * and falls back to "PERSONNEL" and "BANK" for accountType and type.
     */
    var payee: Payee? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 256 matches the request code used when the toolbar menu launches WithdrawPayeeActivity;
        // other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 256) {
            data?.run {
                payee = getParcelableExtra("payee")
            } ?: return
            payee?.run {
                findViewById<EditText>(R.id.account_edit).setText(account.toString())
                findViewById<EditText>(R.id.account_name_edit).setText(accountName.toString())
                findViewById<EditText>(R.id.bank_name_edit).setText(bankName.toString())
                findViewById<EditText>(R.id.branch_name_edit).setText(branchName.toString())
                findViewById<EditText>(R.id.payee_name_edit).setText(payeeName.toString())
                findViewById<EditText>(R.id.payee_mobile_edit).setText(payeePhone.toString())
                findViewById<EditText>(R.id.payee_email_edit).setText(payeeEmail.toString())

            }
        }
    }

    /**
     * Raw amount text from the withdraw_amount extra, shown in balance_text and sent unchanged to
     * withdraw.
     */
    var withdrawAmount: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_of_bank)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "银行卡提现"
            setNavigationOnClickListener { finish() }
            inflateMenu(R.menu.withdraw_of_bank)
            setOnMenuItemClickListener {
                if (it.itemId == R.id.select_payee) {
                    this@WithdrawOfBankActivity.hideKeyboard()
                    val intent = Intent(this@WithdrawOfBankActivity, WithdrawPayeeActivity::class.java)
                    startActivityForResult(intent, 256)
                }
                // Returning false reports the menu click as not consumed.
                false
            }
        }
        withdrawAmount = intent.getStringExtra("withdraw_amount")
        findViewById<TextView>(R.id.balance_text).text = "¥$withdrawAmount"
        findViewById<Button>(R.id.submit_button).setOnClickListener {
            // The first empty field, checked from account to email, shows its own message and
            // aborts; with no else branch, a fully filled form falls through to the withdraw call.
            when {
                TextUtils.isEmpty(findViewById<EditText>(R.id.account_edit).text) -> {
                    ToastUtils.showToast("收款账号不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.account_name_edit).text) -> {
                    ToastUtils.showToast("收款账户名不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.bank_name_edit).text) -> {
                    ToastUtils.showToast("开户行名称不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.branch_name_edit).text) -> {
                    ToastUtils.showToast("支行名不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.payee_name_edit).text) -> {
                    ToastUtils.showToast("收款人名字不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.payee_mobile_edit).text) -> {
                    ToastUtils.showToast("收款人手机号不能为空")
                    return@setOnClickListener
                }
                TextUtils.isEmpty(findViewById<EditText>(R.id.payee_email_edit).text) -> {
                    ToastUtils.showToast("收款人邮箱不能为空")
                    return@setOnClickListener
                }
            }
            // Requires the withdraw_amount extra and a stored user with id and type; the !!
            // operators throw NullPointerException when any of these is null.
            walletViewModel.withdraw(
                withdrawAmount!!,
                findViewById<EditText>(R.id.account_edit).text.toString(),
                findViewById<EditText>(R.id.account_name_edit).text.toString(),
                payee?.accountType ?: "PERSONNEL",
                findViewById<EditText>(R.id.bank_name_edit).text.toString(),
                findViewById<EditText>(R.id.branch_name_edit).text.toString(),
                payee?.id,
                findViewById<EditText>(R.id.payee_email_edit).text.toString(),
                findViewById<EditText>(R.id.payee_name_edit).text.toString(),
                findViewById<EditText>(R.id.payee_mobile_edit).text.toString(),
                payee?.type ?: "BANK",
                LoginAccountPrefs.getUser()?.id!!,
                LoginAccountPrefs.getUser()?.type!!
            )
            // Blocks further taps after the request is issued, until the msg or error observer
            // makes the button clickable again.
            findViewById<Button>(R.id.submit_button).isClickable = false
        }
    }

    lateinit var walletViewModel: WalletViewModel
}
