/*
 * Checks the coupon screens. It reaches the valid list from the order centre's coupon menu item
 * and the expired list from the valid list's history item. Each list posts to one endpoint with a
 * status and the signed-in user id. It then shows name, value and usage scope per coupon. Every
 * controller is recorded through kept so close can destroy those still alive. Waits go through
 * until, which returns a result instead of asserting.
 */
package com.fenlatro.simul.view.coupon

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.order.OrderListActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** My coupons, valid and expired, from the order centre's coupon menu. */
@RunWith(RobolectricTestRunner::class)
class CouponsActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Stores user u1 through setUser; its id is sent as params.userId.
        LoginAccountPrefs.setUser(com.google.gson.Gson().fromJson("""{"id":"u1"}""", User::class.java))
    }

    /**
     * Controllers registered by kept.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // Destroyed as the system would, so their timers stop with the test.
        started.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.close()
    }

    /**
     * Records the controller for close and returns it, so it can sit in a builder chain.
     */
    private fun <T : Activity> ActivityController<T>.kept(): ActivityController<T> = also { started.add(it) }

    /**
     * Pumps the main looper in 50 ms steps with 5 ms real sleeps for up to 8 s, then returns the
     * condition's final value so the caller asserts it.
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
     * One coupon with the given status, 10.0 in value, and no next page.
     */
    private fun coupon(status: String) = """{"pageInfo":{"hasNextPage":0},"items":[{"coupon":{"id":"c1","couponStatus":"$status"},
        "couponTemplate":{"couponName":"新人券","denomination":10.0,"endTime":1700000000000},"usageScope":"全部演出"}]}"""

    @Test
    fun myValidCouponsAndThenTheExpiredOnesAreListed() {
        // Lets the order list screen load before its menu is used.
        server.put("POST", "simulorder/order/st", "{}")
        server.put("POST", "simulcoupon/coupon/user/list", coupon("USABLE"))
        val orders = Robolectric.buildActivity(OrderListActivity::class.java).kept().setup().get()
        // The coupon menu item starts the coupon screen, taken below from nextStartedActivity.
        orders.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.action_coupon, 0)
        val coupons = Robolectric.buildActivity(CouponsActivity::class.java, shadowOf(orders).nextStartedActivity).kept().setup().get()
        val list = coupons.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(until { list.childCount == 1 })
        assertEquals("新人券", list.getChildAt(0).findViewById<TextView>(R.id.coupon_name_text).text.toString())
        // A value of 10.0 is shown with no decimals, as "¥10".
        assertEquals("¥10", list.getChildAt(0).findViewById<TextView>(R.id.coupon_value_text).text.toString())
        assertEquals("适用范围：全部演出", list.getChildAt(0).findViewById<TextView>(R.id.usage_range_text).text.toString())
        val params = JSON.parseObject(server.requests("POST", "simulcoupon/coupon/user/list").single().body.readUtf8()).getJSONObject("params")
        // The valid list asks for USABLE coupons of user u1.
        assertEquals("USABLE", params.getString("status"))
        assertEquals("u1", params.getString("userId"))

        // The expired screen's call gets an EXPIRED coupon.
        server.put("POST", "simulcoupon/coupon/user/list", coupon("EXPIRED"))
        coupons.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.history, 0)
        val expired = Robolectric.buildActivity(ExpiredCouponsActivity::class.java, shadowOf(coupons).nextStartedActivity).kept().setup().get()
        val old = expired.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(until { old.childCount == 1 })
        // An expired coupon is labelled "已过期".
        assertEquals("已过期", old.getChildAt(0).findViewById<TextView>(R.id.coupon_state_text).text.toString())
    }

    @Test
    fun noCouponsShowTheEmptyTipAndAFailedAnswerIsToasted() {
        // No items and no pageInfo: the empty tip shows.
        server.put("POST", "simulcoupon/coupon/user/list", """{"items":[]}""")
        val none = Robolectric.buildActivity(CouponsActivity::class.java).kept().setup().get()
        assertTrue(until { none.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE })

        // A 500 answer with a message is shown as a toast.
        server.put("POST", "simulcoupon/coupon/user/list", 500, "服务繁忙", null)
        Robolectric.buildActivity(CouponsActivity::class.java).kept().setup()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "服务繁忙" })
    }
}
