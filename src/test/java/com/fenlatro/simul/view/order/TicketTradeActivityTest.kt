/*
 * Exercises ticket buying under Robolectric against a test server the app is pointed at. It covers
 * the event page's buy button, the ticket sheet it opens, and TicketTradeActivity. That page shows
 * the select_ticket_dialog sheet on start, loads coupons and asks order/price, and on submit posts
 * the order and opens PayOrderActivity. Each test signs in u1 with no saved contact, and trade
 * builds the page from a TicketInfo, picks its first ticket and waits until the price and coupon
 * label show. Controllers built through kept are destroyed in close, and until pumps the main
 * looper while network threads answer.
 */
package com.fenlatro.simul.view.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Activity as Event
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.SimulTicket
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.Venue
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import app.share.dialog.TicketDialog
import com.fenlatro.simul.view.coupon.BSDTradeCouponSelectFragment
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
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
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Buying a ticket (its checkout: the coupon choice, the purchase contact) from the ticket sheet's TicketTradeActivity. */
@RunWith(RobolectricTestRunner::class)
class TicketTradeActivityTest {

    /**
     * A fresh server per test instance; answers are set with put and received calls read with
     * requests.
     */
    private val server = ApiStandIn().pointAppHere()

    /**
     * Clears the saved contact so only the test that saves one sees it filled in. Coupons are
     * answered with c1 (新人券, worth 10.0), and the price as 70.0 from 80.0 less the 10.0 coupon.
     * Every price request gets this same answer, with or without a coupon.
     */
    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        SimulDataPrefs.remove("contact_name", "contact_phone")
        LoginAccountPrefs.setUser(com.google.gson.Gson().fromJson("""{"id":"u1"}""", User::class.java))
        server.put("POST", "simulcoupon/coupon/resource/list", COUPONS)
        server.put("POST", "simulorder/order/price", """{"totalPrice":70.0,"originTotalPrice":80.0,"couponPrice":10.0}""")
    }

    /**
     * Controllers built through kept, destroyed in close.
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
     * Up to 8000 ms of wall time: each round advances the main looper 50 ms and sleeps 5 ms for
     * network threads. The final check is returned for the caller to assert.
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
     * One event a1 with one ticket t1 at 80.0, where the 4 is the cap the count field stops at.
     * endTime defaults to a day ahead (86,400,000 ms), so passing a past time gives a ticket no
     * longer on sale.
     */
    private fun ticketInfo(endTime: Long = System.currentTimeMillis() + 86_400_000L) = TicketInfo(
        activity = ActivityDetail(activity = Event(id = "a1", name = "夏日音乐节"), venue = Venue(name = "江边现场", city = "上海")),
        simulTickets = mutableListOf(TicketInfo.SimulTicketEntity(
            SimulTicket(id = "t1", ticketName = "早鸟票", ticketPrice = 80.0, remainCount = 10, endTime = endTime), 4, "ONSALE"))
    )

    /** Opens the trade page as the event's ticket sheet does, and picks the ticket in the sheet it opens. */
    private fun quotes() = server.requests("POST", "simulorder/order/price")

    private fun trade(info: TicketInfo = ticketInfo()): TicketTradeActivity {
        // The ticket sheet asks for the same tickets again as it opens.
        server.put("POST", "simulorder/ticket/list", Gson().toJson(info))
        val intent = Intent(RuntimeEnvironment.getApplication(), TicketTradeActivity::class.java).putExtra("ticket_info", info)
        val trade = Robolectric.buildActivity(TicketTradeActivity::class.java, intent).kept().setup().get()
        // The page shows the ticket sheet itself on start, under the tag select_ticket_dialog.
        val sheet = trade.supportFragmentManager.findFragmentByTag("select_ticket_dialog") as DialogFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(until { list.childCount > 0 })
        list.getChildAt(0).performClick()
        // ¥70 is totalPrice 70.0 from the price answer, and the label names COUPONS' only coupon,
        // so every test starts from a priced page.
        assertTrue(until { text(trade, R.id.total_price_text) == "¥70" && text(trade, R.id.coupon_name_text) == "优惠抵扣：新人券" })
        return trade
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun fillContact(activity: Activity, name: String, phone: String) {
        activity.findViewById<EditText>(R.id.name_edit).setText(name)
        activity.findViewById<EditText>(R.id.mobile_edit).setText(phone)
    }

    /** The event's page, its 立即购买, and the ticket sheet it opens. */
    private fun eventTicketSheet(): Pair<ActivityDetailActivity, TicketDialog> {
        // The event begins a day ahead and ends 7,200,000 ms (two hours) later, and the page is
        // awaited until its button reads 立即购买.
        val begin = System.currentTimeMillis() + 86_400_000L
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","name":"夏日音乐节","beginTime":$begin,
            "endTime":${begin + 7_200_000L}},"venue":{"id":"v1","name":"江边现场"},"price":{"simulTicket":1,"minPrice":80.0}}""")
        // One ticket of the app's own and one third-party seller with a link.
        server.put("POST", "simulorder/ticket/list", """{"activity":{"activity":{"id":"a1","name":"夏日音乐节"}},
            "simulPriceRange":{"minPrice":80.0,"maxPrice":80.0},
            "simulTickets":[{"simulTicket":{"id":"t1","ticketName":"早鸟票","ticketPrice":80.0,"remainCount":10},"userLimitCount":4,"status":"ONSALE"}],
            "thirdpartyTickets":[{"id":"p1","platformName":"大麦","minPrice":90.0,"linkUrl":"https://tickets.example/a1"}]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java).putExtra("activity_id", "a1")
        val event = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).kept().setup().get()
        assertTrue(until { event.findViewById<TextView>(R.id.buy_tickets_button)?.text?.toString() == "立即购买" })
        event.findViewById<View>(R.id.buy_tickets_button).performClick()
        // The sheet is looked for among child fragments of the page's fragments, where the buy
        // button's click adds it.
        val sheets = { event.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<TicketDialog>() }
        assertTrue(until { sheets().isNotEmpty() })
        // Exactly one ticket/list request, for event a1.
        assertEquals("a1", JSON.parseObject(server.requests("POST", "simulorder/ticket/list").single().body.clone().readUtf8()).getString("activityId"))
        return event to sheets().single()
    }

    @Test
    fun theEventsBuyButtonOpensTheTicketSheetWhoseTicketOpensTheTradePage() {
        val (event, sheet) = eventTicketSheet()
        // ¥80 is t1's ticketPrice.
        assertEquals("¥80", sheet.requireView().findViewById<TextView>(R.id.simul_price_text).text.toString())
        sheet.requireView().findViewById<View>(R.id.simul_ticket_layout).performClick()
        val trade = shadowOf(event).nextStartedActivity
        assertEquals(TicketTradeActivity::class.java.name, trade.component!!.className)
        // The trade page receives the picked ticket t1 in the ticket_info extra.
        assertEquals("t1", trade.getParcelableExtra<TicketInfo>("ticket_info")!!.simulTickets!![0].simulTicket!!.id)
    }

    @Test
    fun aThirdPartyTicketInTheSheetOpensItsSellersLink() {
        val (event, sheet) = eventTicketSheet()
        val others = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The third-party list holds the one seller, and its row opens linkUrl in an ACTION_VIEW
        // intent.
        assertTrue(until { others.childCount == 1 })
        others.getChildAt(0).performClick()
        val link = shadowOf(event).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://tickets.example/a1", link.dataString)
    }

    @Test
    fun buyingATicketCreatesTheOrderWithTheCouponAndOpensItsPaymentPage() {
        server.put("POST", "simulorder/order", ORDER)
        val trade = trade()
        assertEquals("夏日音乐节", text(trade, R.id.activity_name_text))
        assertEquals("优惠抵扣：新人券", text(trade, R.id.coupon_name_text))
        // The first usable coupon is taken, and the price is asked with it.
        assertTrue(until { server.requests("POST", "simulorder/order/price").any { it.body.clone().readUtf8().contains("\"c1\"") } })

        fillContact(trade, "张三", "13800000000")
        trade.findViewById<Button>(R.id.post_order_button).performClick()

        // The order's answer is ORDER, and the page opens payment for it marked as the first
        // payment.
        assertTrue(until { shadowOf(trade).peekNextStartedActivity() != null })
        val pay = shadowOf(trade).nextStartedActivity
        assertEquals(PayOrderActivity::class.java.name, pay.component!!.className)
        assertTrue(pay.getBooleanExtra("is_first", false))
        // The totalPrice sent is 80.0, the ticket's price before the coupon. The coupon id c1 goes
        // in coupons and the ticket id t1 as the item.
        val sent = JSON.parseObject(server.requests("POST", "simulorder/order").single().body.clone().readUtf8())
        assertEquals("张三", sent.getString("userName"))
        assertEquals(80.0, sent.getDoubleValue("totalPrice"), 0.0)
        assertEquals("t1", sent.getJSONArray("orderItems").getJSONObject(0).getString("itemId"))
        assertEquals("c1", sent.getJSONArray("coupons").getString(0))
        // The contact is kept for the next purchase.
        assertEquals("13800000000", SimulDataPrefs.getString("contact_phone"))
    }

    @Test
    fun choosingNoCouponAtCheckoutPricesTheOrderWithoutOne() {
        val trade = trade()
        // Counts the quotes sent so far, so only the ones made after the choice are checked.
        val asked = quotes().size
        trade.findViewById<View>(R.id.coupon_value_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = trade.supportFragmentManager.fragments.filterIsInstance<BSDTradeCouponSelectFragment>().single()
        // Tapping 不使用优惠 on the coupon sheet must lead to a later quote with no coupons key.
        sheet.requireView().findViewById<View>(R.id.not_use_coupon_text).performClick()
        assertTrue(until { text(trade, R.id.coupon_value_text) == "不使用优惠" })
        assertTrue(until { quotes().drop(asked).any { JSON.parseObject(it.body.clone().readUtf8())["coupons"] == null } })
    }

    @Test
    fun contactsAreRefusedEmptyOrMisTypedAndASavedOneIsFilledIn() {
        SimulDataPrefs.put("contact_name", "李四")
        SimulDataPrefs.put("contact_phone", "13900000000")
        val trade = trade()
        // The saved contact is filled in when the page opens.
        assertEquals("李四", text(trade, R.id.name_edit))
        assertEquals("13900000000", text(trade, R.id.mobile_edit))
        val submit = trade.findViewById<Button>(R.id.post_order_button)

        // An empty name is refused with a toast.
        fillContact(trade, "", "13900000000")
        submit.performClick()
        assertEquals("请填写联系方式，以便于我们在特殊情况下可以联系到您", ShadowToast.getTextOfLatestToast())
        // Ten digits: the phone format is refused.
        fillContact(trade, "李四", "1390000000")
        submit.performClick()
        assertEquals("手机号格式有误，请检查", ShadowToast.getTextOfLatestToast())
        // Idles so any request the clicks had started would be recorded before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests("POST", "simulorder/order").isEmpty())
    }

    @Test
    fun theCountStopsAtTheLimitAndAStoppedSaleOrAFailedOrderIsShown() {
        val trade = trade()
        // 9 is above the cap of 4, so the field is reset to 4 with a toast.
        trade.findViewById<EditText>(R.id.count_edit).setText("9")
        assertEquals("4", text(trade, R.id.count_edit))
        assertEquals("您已经达到了可购买数的上限", ShadowToast.getTextOfLatestToast())

        // A 500 on order creation shows its body as a toast and opens no payment page.
        server.put("POST", "simulorder/order", 500, "库存不足", null)
        fillContact(trade, "张三", "13800000000")
        trade.findViewById<Button>(R.id.post_order_button).performClick()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "库存不足" })
        assertNull(shadowOf(trade).nextStartedActivity)

        // A second page whose ticket ended a second ago; submitting it is refused with 该票种已停售.
        val ended = trade(ticketInfo(endTime = System.currentTimeMillis() - 1000))
        fillContact(ended, "张三", "13800000000")
        ended.findViewById<Button>(R.id.post_order_button).performClick()
        assertEquals("该票种已停售", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * One usable coupon, c1, worth 10.0 and named 新人券.
         */
        const val COUPONS = """{"usableCoupons":[{"coupon":{"id":"c1"},"couponTemplate":{"couponName":"新人券","denomination":10.0,"endTime":1}}]}"""
        /**
         * Order o1 totalling 70.0 and not paid, with one 早鸟票 at 80.0; PayOrderActivityTest builds
         * its pay page and result screen from it.
         */
        const val ORDER = """{"order":{"id":"o1","orderNo":"N001","userName":"张三","userPhone":"13800000000","totalPrice":70.0,"payType":"WXPAY","status":"NOTPAY"},
            "needPay":true,"orderNext":"PAY","orderItems":[{"itemName":"早鸟票","itemCount":1,"itemPrice":80.0}],
            "activity":{"activity":{"id":"a1","name":"夏日音乐节"},"venue":{"name":"江边现场","city":"上海"}}}"""
    }

    @Test
    fun whenCouponsFailToLoadTheOrderIsPricedWithoutOne() {
        // Coupons fail to load, and the page is built here rather than through trade, so no row of
        // the ticket sheet is clicked.
        server.put("POST", "simulcoupon/coupon/resource/list", 500, "优惠券加载失败", null)
        val info = ticketInfo()
        server.put("POST", "simulorder/ticket/list", Gson().toJson(info))
        val intent = Intent(RuntimeEnvironment.getApplication(), TicketTradeActivity::class.java).putExtra("ticket_info", info)
        val trade = Robolectric.buildActivity(TicketTradeActivity::class.java, intent).kept().setup().get()
        // The user closes the ticket sheet, keeping the ticket it came with.
        (trade.supportFragmentManager.findFragmentByTag("select_ticket_dialog") as DialogFragment).dismiss()
        // ¥70 is the price answer, which is the same with or without a coupon; the single quote
        // sent carries no coupons key.
        assertTrue(until { text(trade, R.id.total_price_text) == "¥70" })
        assertNull(JSON.parseObject(quotes().single().body.clone().readUtf8())["coupons"])
    }
}
