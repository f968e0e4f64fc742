/*
 * Drives the payment screens under Robolectric against a test server the app is pointed at, whose
 * answers each test sets by method and path and whose received requests it reads back. A test
 * opens PayOrderActivity with the shared ORDER detail, taps pay, and checks the confirm and
 * unifiedorder requests it sends. WeChat's reply is then delivered straight to
 * WXPayEntryActivity.onResp, and the pay-status answer decides whether PayResultActivity or
 * OrderListActivity follows. Every activity built through kept is destroyed in close, and until
 * pumps the main looper while network threads answer.
 */
package com.fenlatro.simul.view.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.wxapi.WXPayEntryActivity
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** A ticket's payment and paying an unpaid order: PayOrderActivity, WeChat's WXPayEntryActivity, PayResultActivity. */
@RunWith(RobolectricTestRunner::class)
class PayOrderActivityTest {

    /**
     * Created per test instance, so answers put in one test do not reach another; close shuts it.
     */
    private val server = ApiStandIn().pointAppHere()

    /**
     * Default answers: confirm accepts the order and asks for payment, and the pay-status query
     * reports FAIL. A test overrides either by putting the same method and path again, as the
     * first test does to turn the query to SUCCESS. PicassoProvider is registered first so Picasso
     * has a context when screens load images.
     */
    @Before
    fun answers() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        server.put("POST", "simulorder/order/confirm", """{"result":true,"msg":"","needPay":true}""")
        server.put("POST", "simulorder/pay/order/query", """{"orderId":"o1","orderPayStatus":"FAIL"}""")
    }

    /**
     * Every controller built through kept, so close can destroy what a test left running.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // Destroyed as the system would, so their timers stop with the test.
        started.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.close()
    }

    /**
     * Records the controller and returns it unchanged, so it chains between buildActivity and
     * setup.
     */
    private fun <T : Activity> ActivityController<T>.kept(): ActivityController<T> = also { started.add(it) }

    /**
     * Polls condition for up to 8000 ms of wall time. Each round advances the paused main looper
     * by 50 ms and sleeps 5 ms so background network threads can post their replies. It returns
     * the last check for the caller to assert, which is false once the deadline passes.
     */
    private fun until(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return condition()
    }

    /**
     * The ORDER detail has totalPrice 70.0, which is what the pay button shows; is_first is passed
     * through as given.
     */
    private fun payPage(first: Boolean): PayOrderActivity {
        val order = Gson().fromJson(TicketTradeActivityTest.ORDER, OrderDetail::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), PayOrderActivity::class.java)
            .putExtra("order_detail", order).putExtra("is_first", first)
        return Robolectric.buildActivity(PayOrderActivity::class.java, intent).kept().setup().get()
    }

    /**
     * Delivers a PayResp for order o1, carried in extData, directly to onResp with the given
     * errCode, as WeChat's callback would.
     */
    private fun weChatAnswers(errCode: Int): WXPayEntryActivity {
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity::class.java)).kept().setup().get()
        entry.onResp(PayResp().apply { this.errCode = errCode; extData = "o1" })
        return entry
    }

    @Test
    fun weChatPayStaysUnpaidUntilWeChatSaysItWentThroughThenTheResultShowsTheServersOrder() {
        server.put("POST", "simulorder/pay/unifiedorder", """{"appid":"wx1","partnerid":"p1","prepayid":"pp1","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}""")
        val pay = payPage(first = true)
        // ¥ 70.0 is ORDER's totalPrice.
        assertEquals("确定支付 ¥ 70.0", pay.findViewById<Button>(R.id.pay_order_button).text.toString())
        pay.findViewById<Button>(R.id.pay_order_button).performClick()
        // Waits for unifiedorder; the single confirm request checked next carries orderId o1.
        assertTrue(until { server.requests("POST", "simulorder/pay/unifiedorder").isNotEmpty() })
        assertEquals("o1", JSON.parseObject(server.requests("POST", "simulorder/order/confirm").single().body.clone().readUtf8()).getString("orderId"))
        assertEquals("WXPAY", JSON.parseObject(server.requests("POST", "simulorder/pay/unifiedorder").single().body.clone().readUtf8()).getString("payType"))
        // Half a second passes with no WeChat reply, and the page must not move on to a result
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(pay).nextStartedActivity)

        // Turned to SUCCESS before the reply, so the query the entry screen makes finds the order
        // paid.
        server.put("POST", "simulorder/pay/order/query", """{"orderId":"o1","orderPayStatus":"SUCCESS"}""")
        val entry = weChatAnswers(BaseResp.ErrCode.ERR_OK)
        assertTrue(until { shadowOf(entry).peekNextStartedActivity() != null })
        val result = shadowOf(entry).nextStartedActivity
        assertEquals(PayResultActivity::class.java.name, result.component!!.className)
        // The result screen is given only the order id; it loads the rest from order/detail below.
        assertEquals("o1", result.getStringExtra("order_id"))

        server.put("POST", "simulorder/order/detail", TicketTradeActivityTest.ORDER)
        val shown = Robolectric.buildActivity(PayResultActivity::class.java, result).kept().setup().get()
        // 实际支付 shows totalPrice 70.0. The event name and 早鸟票 x 1 come from ORDER's activity and
        // its single item with itemCount 1.
        assertTrue(until { shown.findViewById<TextView>(R.id.total_price_text).text.toString() == "实际支付：¥70.0" })
        assertEquals("夏日音乐节", shown.findViewById<TextView>(R.id.activity_name_text).text.toString())
        assertEquals("早鸟票 x 1", shown.findViewById<TextView>(R.id.ticket_name_text).text.toString())
    }

    @Test
    fun aCancelledOrUnconfirmedWeChatPaymentLeavesTheOrderUnpaid() {
        // A user cancel shows a toast and closes the entry screen.
        val cancelled = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)

        // ERR_OK alone is not enough: the query still gets the default FAIL, so the user is sent
        // to the order list with a toast.
        val unconfirmed = weChatAnswers(BaseResp.ErrCode.ERR_OK)
        assertTrue(until { shadowOf(unconfirmed).peekNextStartedActivity() != null })
        assertEquals(OrderListActivity::class.java.name, shadowOf(unconfirmed).nextStartedActivity.component!!.className)
        assertEquals("查询到订单状态还是未支付状态", ShadowToast.getTextOfLatestToast())
        // 21 query requests in all reached the server across both replies, each answered FAIL.
        assertEquals(21, server.requests("POST", "simulorder/pay/order/query").size)
    }

    @Test
    fun aFailedAlipayOrderIsShownAndPayingCanBeTriedAgain() {
        // A 500 whose body is the message the page shows as a toast.
        server.put("POST", "simulorder/pay/unifiedorder", 500, "支付宝下单失败", null)
        val pay = payPage(first = true)
        pay.findViewById<RadioButton>(R.id.ali_pay).performClick()
        pay.findViewById<Button>(R.id.pay_order_button).performClick()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "支付宝下单失败" })
        assertEquals("ALIPAY", JSON.parseObject(server.requests("POST", "simulorder/pay/unifiedorder").single().body.clone().readUtf8()).getString("payType"))
        // The button is enabled again, so paying can be retried.
        assertTrue(pay.findViewById<Button>(R.id.pay_order_button).isEnabled)
        assertNull(shadowOf(pay).nextStartedActivity)
    }

    @Test
    fun anOrderTheServerNoLongerConfirmsIsExplainedAndClosed() {
        // result false means the server refuses the order; its msg is what the dialog shows.
        server.put("POST", "simulorder/order/confirm", """{"result":false,"msg":"订单已超时","needPay":true}""")
        val pay = payPage(first = false)
        pay.findViewById<Button>(R.id.pay_order_button).performClick()
        assertTrue(until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("订单已超时", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The button is usable again behind the dialog, and the dialog's positive button closes
        // the page.
        assertTrue(pay.findViewById<Button>(R.id.pay_order_button).isEnabled)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles so the click's dismissal and the page's finish run before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pay.isFinishing)
    }
}
