/*
 * Opens the sales statistics screen against canned replies to simulorder/sale/statistic and checks
 * the figures it shows, the top-consumer list and the withdraw button. Each screen opened through
 * open is recorded in started, so close can tear every one of them down before the server closes.
 * The second test opens two screens in turn, one with an empty result and one with a 500 answer.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.wallet.WithdrawActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** 我的售卖统计 (nothing in the app opens it yet): the figures the server gives, and withdrawing what can be withdrawn. */
@RunWith(RobolectricTestRunner::class)
class SaleDetailActivityTest {

    private val server = ApiStandIn().pointAppHere()

    /**
     * Holds the controller of every screen opened, in order, so close can pause, stop and destroy
     * each one.
     */
    private val started = ArrayList<org.robolectric.android.controller.ActivityController<SaleDetailActivity>>()

    @After
    fun close() {
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Unlike a failing wait, this gives up after 5000 ms and still returns the screen, leaving the
     * assertions that follow to report what went wrong.
     */
    private fun open(done: (SaleDetailActivity) -> Boolean): SaleDetailActivity {
        val screen = Robolectric.buildActivity(SaleDetailActivity::class.java).setup().also { started.add(it) }.get()
        val deadline = System.currentTimeMillis() + 5000
        while (!done(screen) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return screen
    }

    private fun SaleDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theSalesFiguresShowAndAWithdrawableAmountCanBeWithdrawn() {
        // A result with 12.5 withdrawable, one consumer in topConsumers and today's figures inside
        // bsaleSt.
        server.put("POST", "simulorder/sale/statistic", """{"canWithDrawAmount":12.5,
            "canCheckoutActivitys":[{"activity":{"id":"e1","name":"夜场"}}],
            "bsaleSt":{"todaySales":30.0,"todayPaySuccessOrderCount":2,"todaySaleTicektCount":3,"totalSales":900.0,
            "topConsumers":[{"user":{"id":"u9","nickname":"小王"},"consumeCount":4,"consumeAmount":200.0}]}}""")
        // The amount 12.5 is shown as "¥12.5", and the figure appearing marks the reply as
        // applied.
        val screen = open { it.text(R.id.withdraw_amount_text) == "¥12.5" }
        assertEquals("¥30.0", screen.text(R.id.today_sales_text))
        assertEquals("2笔", screen.text(R.id.today_order_count_text))
        assertEquals("0张", screen.text(R.id.total_ticket_count_text))
        // One top consumer gives one list item, so the empty view stays hidden.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.top_consumer_list).adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.top_consumer_empty_view).visibility)
        screen.findViewById<View>(R.id.withdraw_button).performClick()
        // The withdraw button starts WithdrawActivity.
        assertEquals(WithdrawActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun nothingToWithdrawHidesTheButtonAndAFailedAnswerShowsItsMessage() {
        // A zero amount and no bsaleSt block: the hint text shows, the button is gone, today's
        // sales fall back to "¥0.0" and the empty consumer view shows.
        server.put("POST", "simulorder/sale/statistic", """{"canWithDrawAmount":0,"canCheckoutActivitys":[{"activity":{"name":"夜场"}}]}""")
        val none = open { it.text(R.id.withdraw_hint_text) == "当前暂无可提现金额" }
        assertEquals(View.GONE, none.findViewById<View>(R.id.withdraw_button).visibility)
        assertEquals("¥0.0", none.text(R.id.today_sales_text))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.top_consumer_empty_view).visibility)

        // A second screen opened against a 500 answer should toast its message.
        server.put("POST", "simulorder/sale/statistic", 500, "统计维护中", null)
        open { ShadowToast.showedToast("统计维护中") }
        assertEquals("统计维护中", ShadowToast.getTextOfLatestToast())
    }
}
