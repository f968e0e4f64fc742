package com.fenlatro.simul.view.wallet

import org.junit.Assert.assertNull
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The wallet and a withdrawal: the stand-in pays nothing out unless the test's own answer says so. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedInArtist() {
        // Picasso takes its context from this provider, so it must be registered before any
        // activity loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // The id u1 stored here is the userId checked in the withdrawal body at the end of the
        // first test.
        LoginAccountPrefs.put("user_info", """{"id":"u1","type":1,"entityId":"a1","nickname":"乐队"}""")
    }

    @After
    fun close() = server.close()

    /**
     * Polls for up to 5 seconds. Each round advances the main looper 50 ms so posted callbacks
     * run, then sleeps briefly so background work can go on. On timeout it returns quietly, so
     * callers follow it with their own assertion.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun fillPayee(activity: WithdrawOfBankActivity) {
        // Fills all seven payee fields, so the submit click gets past the empty-field toast.
        mapOf(R.id.account_edit to "6222000011112222", R.id.account_name_edit to "乐队", R.id.bank_name_edit to "工商银行",
            R.id.branch_name_edit to "徐汇支行", R.id.payee_name_edit to "张三", R.id.payee_mobile_edit to "13800000000",
            R.id.payee_email_edit to "a@example.com").forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
    }

    @Test
    fun withdrawFromTheWalletThroughABankCard() {
        server.put("POST", "simulorder/wallet", """{"balance":500.0,"enableWithDraw":true}""")
        server.put("POST", "simulorder/wallet/transfer/list", """{"pageInfo":{"hasNextPage":0},"items":[]}""")
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        // A click listener on the button is taken as the sign that the wallet answer has been
        // handled.
        waitFor { wallet.findViewById<Button>(R.id.withdraw_button).hasOnClickListeners() }
        wallet.findViewById<Button>(R.id.withdraw_button).performClick()
        // Without the agreement box ticked, the click only shows a toast.
        assertEquals("需要同意提现协议后才能继续", ShadowToast.getTextOfLatestToast())
        wallet.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        wallet.findViewById<Button>(R.id.withdraw_button).performClick()
        assertEquals(WithdrawActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)

        server.put("POST", "simulorder/wallet/withdraw/prepare", """{"balance":500.0,"minAmount":100.0,"maxAmount":1000.0}""")
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        // 500.0 is the balance from the prepare answer just put.
        waitFor { withdraw.findViewById<TextView>(R.id.balance_text).text == "可提现：¥500.0" }
        withdraw.findViewById<EditText>(R.id.withdraw_amount_edit).setText("600")
        // 600 is over the 500 balance, so the tip shows as the text changes, without any click.
        assertEquals("输入金额已超过可提现余额", withdraw.findViewById<TextView>(R.id.withdraw_amount_tips_text).text)
        withdraw.findViewById<EditText>(R.id.withdraw_amount_edit).setText("50")
        withdraw.findViewById<TextView>(R.id.bank_way_text).performClick()
        // 50 is below minAmount 100.0, so no screen is started.
        assertEquals("输入金额不得低于100.0元", ShadowToast.getTextOfLatestToast())
        withdraw.findViewById<EditText>(R.id.withdraw_amount_edit).setText("200")
        withdraw.findViewById<TextView>(R.id.bank_way_text).performClick()
        val toBank = shadowOf(withdraw).nextStartedActivity
        // The amount travels to the bank screen as a string extra.
        assertEquals("200", toBank.getStringExtra("withdraw_amount"))

        // The intent carries the amount as WithdrawActivity would.
        val bank = Robolectric.buildActivity(WithdrawOfBankActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WithdrawOfBankActivity::class.java).putExtra("withdraw_amount", "200")).setup().get()
        bank.findViewById<Button>(R.id.submit_button).performClick()
        assertEquals("收款账号不能为空", ShadowToast.getTextOfLatestToast())
        fillPayee(bank)
        // Nothing put for the withdrawal: the payment-out stand-in pays nothing and the screen stays.
        bank.findViewById<Button>(R.id.submit_button).performClick()
        // The submit button is clickable again once the unanswered request has come back.
        waitFor { bank.findViewById<Button>(R.id.submit_button).isClickable }
        assertEquals(1, server.requests("POST", "simulorder/wallet/withdraw").size)
        assertFalse(bank.isFinishing)

        server.put("POST", "simulorder/wallet/withdraw", """{"result":true,"msg":"ok"}""")
        // The wallet load count is taken before the successful submit, so a reload after it can be
        // detected.
        val walletLoads = server.requests("POST", "simulorder/wallet").size
        bank.findViewById<Button>(R.id.submit_button).performClick()
        waitFor { bank.isFinishing }
        assertTrue(ShadowToast.showedToast("提现申请成功\n 我们会尽快处理 ：)"))
        // The wallet hears of the withdrawal and reloads its balance.
        waitFor { server.requests("POST", "simulorder/wallet").size > walletLoads }
        assertTrue(server.requests("POST", "simulorder/wallet").size > walletLoads)
        // Index 1 is the second withdrawal request, the one that succeeded; index 0 is the first,
        // unanswered one.
        val body = server.requests("POST", "simulorder/wallet/withdraw")[1].body.readUtf8()
        // The body is the failure message, so a failing check shows what was sent.
        assertTrue(body, body.contains("\"amount\":\"200\"") && body.contains("6222000011112222") && body.contains("\"userId\":\"u1\""))
    }

    @Test
    fun aRefusedWithdrawalShowsTheReasonAndAnEmptyWalletCannotWithdraw() {
        // With a balance of 0.0 the button shows the no-balance text.
        server.put("POST", "simulorder/wallet", """{"balance":0.0,"enableWithDraw":true}""")
        server.put("POST", "simulorder/wallet/transfer/list", """{"pageInfo":{"hasNextPage":0},"items":[]}""")
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        waitFor { wallet.findViewById<Button>(R.id.withdraw_button).text == "暂无可提现余额" }
        assertEquals("暂无可提现余额", wallet.findViewById<Button>(R.id.withdraw_button).text)

        // A 500 status with a message; the bank screen shows that message as its toast.
        server.put("POST", "simulorder/wallet/withdraw", 500, "超出当日提现次数", null)
        val bank = Robolectric.buildActivity(WithdrawOfBankActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WithdrawOfBankActivity::class.java).putExtra("withdraw_amount", "200")).setup().get()
        fillPayee(bank)
        bank.findViewById<Button>(R.id.submit_button).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "超出当日提现次数" }
        assertEquals("超出当日提现次数", ShadowToast.getTextOfLatestToast())
        assertFalse(bank.isFinishing)
        // The button is clickable again after the refusal, so the user can submit again.
        assertTrue(bank.findViewById<Button>(R.id.submit_button).isClickable)
    }

    @Test
    fun aLonePointOrAnAmountOverTheMaximumDoesNotGoOnToTheBank() {
        server.put("POST", "simulorder/wallet/withdraw/prepare", """{"balance":2000.0,"minAmount":100.0,"maxAmount":1000.0}""")
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        waitFor { withdraw.findViewById<TextView>(R.id.balance_text).text == "可提现：¥2000.0" }
        // A lone point gives no amount and gets the enter-amount toast.
        withdraw.findViewById<EditText>(R.id.withdraw_amount_edit).setText(".")
        withdraw.findViewById<TextView>(R.id.bank_way_text).performClick()
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast())
        withdraw.findViewById<EditText>(R.id.withdraw_amount_edit).setText("1200")
        withdraw.findViewById<TextView>(R.id.bank_way_text).performClick()
        assertEquals("输入金额不得大于1000.0元", ShadowToast.getTextOfLatestToast())
        // Neither click went on to the bank screen.
        assertNull(shadowOf(withdraw).nextStartedActivity)
    }
}
