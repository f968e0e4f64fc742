/*
 * Drives the order screens against the test server, signed in as u1. order() derives each order's
 * JSON from TicketTradeActivityTest.ORDER by rewriting its orderNext and status and by adding a
 * current createTime and a refund reason. start() launches an activity through Robolectric and
 * keeps its controller, so that close() can destroy every started activity before the server is
 * shut. until() polls the main looper against an 8 s wall-clock deadline, and nextStarted() waits
 * for the next started activity and takes it. The tests cover the status tabs, pigeon orders,
 * paying or buying again, the e-ticket pager with its check-in polling, and the refund details.
 */
package com.fenlatro.simul.view.order

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.order.list.OrderListFragment
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.User
import com.fenlatro.simul.standin.ApiStandIn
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

/** My orders, paying or buying again, the e-ticket, following a refund. */
@RunWith(RobolectricTestRunner::class)
class OrderScreensTest {

    /**
     * A fresh server for each test, since JUnit makes one instance per test.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        // Registers Picasso's provider under the app's authority so image loads can reach Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // The stored user's id u1 is what the order lists send as userId.
        LoginAccountPrefs.setUser(com.google.gson.Gson().fromJson("""{"id":"u1"}""", User::class.java))
    }

    /**
     * Every controller started in the test, in start order, so close() can destroy them.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // Destroyed as the system would, so their timers stop with the test.
        started.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.close()
    }

    /**
     * Records the controller and returns it unchanged, so it can be chained before setup().
     */
    private fun <T : Activity> ActivityController<T>.kept(): ActivityController<T> = also { started.add(it) }

    /**
     * Returns rather than asserts, so callers wrap it in assertTrue; the deadline is real time,
     * with 50 ms of looper time and a 5 ms sleep each pass.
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
     * Reads a TextView's text as a String, for the label checks.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * extra is inserted right after the orderNext value, so it must begin with a comma; for
     * example, order(next = "BUY") turns "orderNext":"PAY" into "orderNext":"BUY".
     */
    private fun order(next: String = "PAY", status: String = "NOTPAY", extra: String = "") =
        TicketTradeActivityTest.ORDER.replace("\"orderNext\":\"PAY\"", "\"orderNext\":\"$next\"$extra")
            .replace("\"status\":\"NOTPAY\"", "\"status\":\"$status\",\"createTime\":${System.currentTimeMillis()},\"refundReason\":\"行程有变\"")

    /**
     * setClass gives a component even to a bare Intent() that carries only extras, as the detail
     * tests pass.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).kept().setup().get()

    private fun nextStarted(activity: Activity): Intent {
        // Waits with peek first, so the intent is taken off the queue only once it is there.
        assertTrue(until { shadowOf(activity).peekNextStartedActivity() != null })
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun myOrdersShowEachStatusTabAndAnOrderOpensItsDetail() {
        // Four counts are served, yet the pager is expected to show only three tabs.
        server.put("POST", "simulorder/order/st", """{"notPayCount":1,"notUseCount":2,"useCount":0,"refundCount":0}""")
        // Each tab's list gets the same single unpaid order.
        server.put("POST", "simulorder/order/list", """{"pageInfo":{"hasNextPage":0},"items":[${order()}]}""")
        server.put("POST", "simulorder/order/detail", order())
        val orders = start(OrderListActivity::class.java)
        assertTrue(until { orders.findViewById<ViewPager>(R.id.view_pager).adapter?.count == 3 })
        // One list request per tab.
        assertTrue(until { server.requests("POST", "simulorder/order/list").size == 3 })
        // clone() reads a copy, so the recorded body is left unread for later checks.
        val sent = server.requests("POST", "simulorder/order/list").map { JSON.parseObject(it.body.clone().readUtf8()).getJSONObject("params") }
        // Compared as a set, since the tabs may load in any order.
        assertEquals(setOf("NOTPAY", "NOTUSE", "USE"), sent.map { it.getString("status") }.toSet())
        assertEquals("u1", sent[0].getString("userId"))

        // The unpaid tab is found by its status argument rather than by its position.
        val unpaid = orders.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>()
            .first { it.arguments?.getString("status") == "NOTPAY" }.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(until { unpaid.childCount == 1 })
        val row = unpaid.getChildAt(0)
        assertEquals("夏日音乐节", row.findViewById<TextView>(R.id.activity_name_text).text.toString())
        // An unpaid order's row offers payment.
        assertEquals("去支付", row.findViewById<Button>(R.id.action_button).text.toString())
        row.performClick()
        // The row opens the detail screen and passes the order's id.
        val open = nextStarted(orders)
        assertEquals("o1", open.getStringExtra("order_id"))

        // The detail is started with the very intent the list produced.
        val detail = start(OrderDetailActivity::class.java, open)
        assertTrue(until { text(detail, R.id.activity_name_text) == "夏日音乐节" })
        assertEquals("张三 13800000000", text(detail, R.id.user_info_text))
    }

    @Test
    fun theCompletedListLeadsToThePigeonOrdersAndAnEmptyListSaysSo() {
        server.put("POST", "simulorder/order/st", """{"notPayCount":0,"notUseCount":0,"useCount":1,"pigeonCount":2}""")
        // An empty list, which gives NOTPAY its empty-tips view.
        server.put("POST", "simulorder/order/list", """{"items":[]}""")
        val orders = start(OrderListActivity::class.java)
        assertTrue(until { orders.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>().size == 3 })
        val lists = orders.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>().associateBy { it.arguments?.getString("status") }
        val unpaid = lists.getValue("NOTPAY").requireView()
        assertTrue(until { unpaid.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE })

        val done = lists.getValue("USE").requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The completed tab still shows one row, the entry to pigeon orders, although the list is
        // empty.
        assertTrue(until { done.childCount == 1 })
        // The count in brackets comes from pigeonCount.
        assertEquals("鸽子订单（2）", done.getChildAt(0).findViewById<TextView>(R.id.pigeon_count_text).text.toString())
        done.getChildAt(0).performClick()
        val pigeon = nextStarted(orders)
        assertEquals(PigeonOrdersActivity::class.java.name, pigeon.component!!.className)
        start(PigeonOrdersActivity::class.java, pigeon)
        // The pigeon screen asks the order list for the PIGEON status.
        assertTrue(until { server.requests("POST", "simulorder/order/list").any { it.body.clone().readUtf8().contains("\"PIGEON\"") } })
    }

    @Test
    fun anUnpaidOrderGoesToPaymentAndAnExpiredOneIsBoughtAgain() {
        server.put("POST", "simulorder/order/detail", order())
        // start() sets OrderDetailActivity as the component of this bare intent.
        val unpaid = start(OrderDetailActivity::class.java, Intent().putExtra("order_id", "o1"))
        assertTrue(until { text(unpaid, R.id.activity_name_text) == "夏日音乐节" })
        assertEquals("去支付", text(unpaid, R.id.pay_order_button))
        unpaid.findViewById<Button>(R.id.pay_order_button).performClick()
        val pay = nextStarted(unpaid)
        assertEquals(PayOrderActivity::class.java.name, pay.component!!.className)
        // The payment screen gets the whole order detail as a parcel, not just its id.
        assertEquals("o1", pay.getParcelableExtra<OrderDetail>("order_detail")!!.order!!.id)

        // BUY marks the order as expired and turns its button into buying again.
        server.put("POST", "simulorder/order/detail", order(next = "BUY"))
        // One on-sale ticket, so buying again may go on to the trade screen.
        server.put("POST", "simulorder/ticket/list", """{"activity":{"activity":{"id":"a1","name":"夏日音乐节"}},
            "simulTickets":[{"simulTicket":{"id":"t1","ticketName":"早鸟票","ticketPrice":80.0,"remainCount":3},"userLimitCount":2,"status":"ONSALE"}]}""")
        val expired = start(OrderDetailActivity::class.java, Intent().putExtra("order_id", "o1"))
        assertTrue(until { text(expired, R.id.pay_order_button) == "重新购买" })
        assertEquals("已过期", text(expired, R.id.status_text))
        expired.findViewById<Button>(R.id.pay_order_button).performClick()
        val again = nextStarted(expired)
        assertEquals(TicketTradeActivity::class.java.name, again.component!!.className)
        // Buying again first asks for the ticket list of the order's activity.
        assertEquals("a1", JSON.parseObject(server.requests("POST", "simulorder/ticket/list").single().body.clone().readUtf8()).getString("activityId"))
    }

    @Test
    fun buyingAgainIsRefusedWhenSoldOutOrWhenSalesHaveClosed() {
        server.put("POST", "simulorder/order/detail", order(next = "BUY"))
        // The only ticket is sold out with none remaining, so buying again stops at a toast.
        server.put("POST", "simulorder/ticket/list", """{"simulTickets":[{"simulTicket":{"id":"t1","remainCount":0},"status":"SOLDOUT"}]}""")
        val soldOut = start(OrderDetailActivity::class.java, Intent().putExtra("order_id", "o1"))
        assertTrue(until { text(soldOut, R.id.pay_order_button) == "重新购买" })
        soldOut.findViewById<Button>(R.id.pay_order_button).performClick()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "票已售罄啦" })
        // No screen was started by the refused tap.
        assertNull(shadowOf(soldOut).nextStartedActivity)

        // CLOSE labels the button as closed sales, and a tap on it starts nothing.
        server.put("POST", "simulorder/order/detail", order(next = "CLOSE"))
        val closed = start(OrderDetailActivity::class.java, Intent().putExtra("order_id", "o1"))
        assertTrue(until { text(closed, R.id.pay_order_button) == "售票通道关闭" })
        closed.findViewById<Button>(R.id.pay_order_button).performClick()
        // Runs any pending work before checking that nothing was started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(closed).nextStartedActivity)
    }

    @Test
    fun theETicketShowsItsCodeAndIsPolledWhileUnused() {
        val qr = server.url() + "qr/T001.png"
        // Begins with a comma so that order() can splice it in after orderNext; allowPresentCount
        // 2 becomes the usage line.
        val tickets = ""","orderTicketVos":[{"orderTicket":{"id":"k1","ticketNo":"T001","status":"NOCHECKIN","qrCodeUrl":"$qr"},"orderTicketSt":{"allowPresentCount":2}}]"""
        server.put("POST", "simulorder/order/detail", order(next = "", status = "NOTUSE", extra = tickets))
        // The detail in the intent has no tickets; the pager is filled from the detail fetched
        // from the server.
        val detail = Gson().fromJson(order(status = "NOTUSE"), OrderDetail::class.java)
        val ticket = start(TicketDetailActivity::class.java, Intent().putExtra("status", "NOTUSE").putExtra("order_detail", detail))
        val pager = ticket.findViewById<ViewPager>(R.id.view_pager)
        // One ticket gives one page.
        assertTrue(until { pager.childCount == 1 })
        // With a single ticket the title has no page count.
        assertEquals("电子验票码", text(ticket, R.id.ticket_title_text))
        assertEquals("T001", pager.getChildAt(0).findViewById<TextView>(R.id.ticket_number).text.toString())
        assertEquals("待验 · 2人可入场", pager.getChildAt(0).findViewById<TextView>(R.id.ticket_usage_tips).text.toString())
        // The QR image is loaded from the server's qr path.
        assertTrue(until { server.requests("GET", "qr/T001.png").isNotEmpty() })
        // An unused ticket makes the screen poll check-in for the order.
        assertTrue(until { server.requests("POST", "simulorder/order/checkin").isNotEmpty() })
        assertEquals("o1", JSON.parseObject(server.requests("POST", "simulorder/order/checkin")[0].body.clone().readUtf8()).getString("orderId"))
    }

    @Test
    fun aUsedAndAnExpiredTicketAreMarkedAndTheExpiredOneExplainsWhy() {
        val qr = server.url() + "qr/"
        // agreementUrl becomes the page that the expired ticket's tips open.
        val tickets = ""","agreementUrl":"${server.url()}tips","orderTicketVos":[
            {"orderTicket":{"ticketNo":"T001","status":"CHECKINSUCCESS","qrCodeUrl":"${qr}1.png"},"orderTicketSt":{}},
            {"orderTicket":{"ticketNo":"T002","status":"EXPIRED","qrCodeUrl":"${qr}2.png"},"orderTicketSt":{}}]"""
        server.put("POST", "simulorder/order/detail", order(next = "", status = "USE", extra = tickets))
        val detail = Gson().fromJson(order(status = "USE"), OrderDetail::class.java)
        val ticket = start(TicketDetailActivity::class.java, Intent().putExtra("status", "USE").putExtra("order_detail", detail))
        val pager = ticket.findViewById<ViewPager>(R.id.view_pager)
        assertTrue(until { pager.childCount == 2 })
        // With two tickets, the title shows the current page out of the total.
        assertEquals("电子验票码1/2", text(ticket, R.id.ticket_title_text))
        // The cards are keyed by ticket number, since the pager's child order is not relied on.
        val cards = (0 until pager.childCount).map { pager.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.ticket_number).text.toString() }
        assertEquals("验票成功", cards.getValue("T001").findViewById<TextView>(R.id.ticket_usage_tips).text.toString())
        assertEquals("已使用", cards.getValue("T001").findViewById<TextView>(R.id.ticket_status_text).text.toString())
        assertEquals("已失效", cards.getValue("T002").findViewById<TextView>(R.id.ticket_status_text).text.toString())
        // Only the expired card's tips are tapped here.
        cards.getValue("T002").findViewById<TextView>(R.id.ticket_usage_tips).performClick()
        val tips = nextStarted(ticket)
        assertEquals(ExpiredTipsActivity::class.java.name, tips.component!!.className)
        // The tips screen receives the order's agreementUrl as page_path.
        assertEquals(server.url() + "tips", tips.getStringExtra("page_path"))
        // Only unused tickets are polled.
        assertTrue(server.requests("POST", "simulorder/order/checkin").isEmpty())
    }

    @Test
    fun aRefundShowsWhereTheMoneyGoesAndCustomerServiceAnswers() {
        // The customer-service dialog shows the wxId from this reply.
        server.put("GET", "simulv2/cs/settleInContact", """{"contact":{"wxId":"simul_cs"},"user":{"id":"b1","nickname":"同感"}}""")
        val refunding = Gson().fromJson(order(status = "REFUNDING"), OrderDetail::class.java)
        // The refund screen reads the order from the intent and makes no detail request before the
        // first checks.
        val refund = start(RefundTicketDetailActivity::class.java, Intent().putExtra("status", "REFUND").putExtra("order_detail", refunding))
        assertEquals("退款中", text(refund, R.id.refund_state_text))
        // The order pays with WXPAY, which is shown as the WeChat route.
        assertEquals("将退款至 微信", text(refund, R.id.refund_route_text))
        assertEquals("退款金额：¥70.0", text(refund, R.id.refund_amount_text))
        assertEquals("行程有变", text(refund, R.id.refund_reason_text))

        refund.findViewById<View>(R.id.kefu_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The contact dialog is shown under the tag tg_service.
        val contact = refund.supportFragmentManager.findFragmentByTag("tg_service") as DialogFragment
        assertTrue(until { contact.requireView().findViewById<TextView>(R.id.wx_text).text.toString() == "客服微信：simul_cs" })

        // Swapping the payment to ALIPAY changes the route text that is shown.
        val done = Gson().fromJson(order(status = "REFUNDSUCCESS").replace("WXPAY", "ALIPAY"), OrderDetail::class.java)
        val refunded = start(RefundTicketDetailActivity::class.java, Intent().putExtra("status", "REFUND").putExtra("order_detail", done))
        assertEquals("退款成功", text(refunded, R.id.refund_state_text))
        // A finished refund words the route differently from one still in progress.
        assertEquals("请查收 支付宝", text(refunded, R.id.refund_route_text))
    }
}
