/*
 * Lets the user enter a withdrawal amount, checks it against limits loaded through
 * WalletViewModel, and forwards a valid amount to WithdrawOfBankActivity. walletViewModel is a
 * lateinit field assigned in getViewModelList, so that call has to happen before onCreate reaches
 * loadWithdrawConfig. Each config the view model delivers goes to showConfig, which fills the
 * labels and attaches a TextWatcher. On every edit the watcher recolours the tip text and replaces
 * the click listener of bank_way_text with one that matches the current input. The activity
 * registers with the default EventBus and closes itself when WithdrawSuccessEvent arrives, which
 * the bank screen posts after a successful submission.
 */
package com.fenlatro.simul.view.wallet

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.core.viewmodel.EventViewModel
import app.event.WithdrawSuccessEvent
import app.util.ToastUtils
import app.viewmodel.WalletViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.WithdrawConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WithdrawActivity : BaseActivity() {

    /**
     * Builds the list returned to BaseActivity and, as a side effect, assigns walletViewModel and
     * subscribes to its withdrawConfig and error LiveData with this activity as lifecycle owner,
     * so delivery stops once the activity is destroyed.
     */
    override fun getViewModelList(): List<EventViewModel> {
        return mutableListOf<EventViewModel>().apply {
            walletViewModel = obtainViewModel(WalletViewModel::class.java)
            add(walletViewModel)
            walletViewModel.withdrawConfig.observe(this@WithdrawActivity) {
                showConfig(it)
            }
            walletViewModel.error.observe(this@WithdrawActivity) {
                // A null message becomes the text "null" through Kotlin's null-safe toString
                // rather than throwing.
                ToastUtils.showToast(it.message.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        // Paired with unregister in onDestroy; without this registration, withdrawSuccessEvent is
        // never invoked.
        EventBus.getDefault().register(this)
        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "提现"
            setNavigationOnClickListener { finish() }
        }
        walletViewModel.loadWithdrawConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread so finish runs on the UI thread, closing this form once the
     * bank screen reports success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun withdrawSuccessEvent(event: WithdrawSuccessEvent) {
        finish()
    }

    /**
     * Assigned in getViewModelList; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var walletViewModel: WalletViewModel

    /**
     * Fills the balance and limit texts from config and installs a watcher that revalidates the
     * amount after every edit.
     */
    @SuppressLint("SetTextI18n")
    fun showConfig(config: WithdrawConfig) {
        findViewById<TextView>(R.id.balance_text).text = "可提现：¥${config.balance}"
        findViewById<TextView>(R.id.withdraw_amount_tips_text).text =
            "单笔提现不得小于${config.minAmount}元，不得大于${config.maxAmount}元"

        (findViewById<EditText>(R.id.withdraw_amount_edit)).hint = "当前余额 ¥${config.balance}"

        findViewById<EditText>(R.id.withdraw_amount_edit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Every path below sets a new click listener on bank_way_text, so the button reflects
            // only the latest text, and only the in-range branch lets it open the bank screen.
            override fun afterTextChanged(editable: Editable?) {
                if (TextUtils.isEmpty(editable)) {
                    ToastUtils.showToast("请输入提现金额")
                    findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                        ToastUtils.showToast("请输入提现金额")
                    }
                } else {
                    // Text that does not parse as a Double, such as "1.2.3", leaves the tip text
                    // as it was but still blocks the next step through the replaced listener.
                    val value = editable.toString().toDoubleOrNull() ?: run {
                        findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                            ToastUtils.showToast("请输入提现金额")
                        }
                        return
                    }
                    when {
                        value > config.balance -> {
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).text =
                                "输入金额已超过可提现余额"
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).let {
                                this@WithdrawActivity.hideKeyboard()
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        this@WithdrawActivity,
                                        R.color.simul_favorite_on
                                    )
                                )
                            }
                            findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                                ToastUtils.showToast("输入金额已超过可提现余额")
                            }
                        }
                        value < config.minAmount -> {
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).text =
                                "输入金额不得低于${config.minAmount}元"
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).let {
                                this@WithdrawActivity.hideKeyboard()
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        this@WithdrawActivity,
                                        R.color.simul_favorite_on
                                    )
                                )
                            }
                            findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                                ToastUtils.showToast("输入金额不得低于${config.minAmount}元")
                            }
                        }
                        value > config.maxAmount -> {
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).text =
                                "输入金额不得大于${config.maxAmount}元"
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).let {
                                this@WithdrawActivity.hideKeyboard()
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        this@WithdrawActivity,
                                        R.color.simul_favorite_on
                                    )
                                )
                            }
                            findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                                ToastUtils.showToast("输入金额不得大于${config.maxAmount}元")
                            }
                        }
                        else -> {
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).text =
                                "单笔提现不得小于${config.minAmount}元，不得大于${config.maxAmount}元"
                            findViewById<TextView>(R.id.withdraw_amount_tips_text).let {
                                this@WithdrawActivity.hideKeyboard()
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        this@WithdrawActivity,
                                        R.color.color_withdraw_tips
                                    )
                                )
                            }
                            findViewById<TextView>(R.id.bank_way_text).setOnClickListener {
                                // Reads the field again at click time and sends the raw text, not
                                // the parsed Double, under the withdraw_amount key that
                                // WithdrawOfBankActivity reads; for example, "10.50" arrives as
                                // "10.50".
                                if (TextUtils.isEmpty(findViewById<EditText>(R.id.withdraw_amount_edit).text)) {
                                    ToastUtils.showToast("提现金额不能为空")
                                } else {
                                    this@WithdrawActivity.hideKeyboard()
                                    val intent =
                                        Intent(this@WithdrawActivity, WithdrawOfBankActivity::class.java)
                                    intent.putExtra(
                                        "withdraw_amount",
                                        findViewById<EditText>(R.id.withdraw_amount_edit).text.toString()
                                    )
                                    startActivity(intent)
                                }
                            }
                        }
                    }
                }
            }
        })
    }
}
