/*
 * Exercises the box office list and detail screens as a signed-in venue account, with every sales
 * figure taken from canned server answers. The list screen fetches tab counts and list items,
 * formats each row from the activity and its ticket stats, and opens the detail by activity id.
 * The detail screen reloads its figures after a settlement is requested. Rows missing their
 * activity or stats must bind blanks. A refunded activity replaces the sales view with a list of
 * buyers, and its email export checks the address before posting.
 */
package com.fenlatro.simul.view.boxoffice

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Ticket sales and the box office: the four lists, an activity's sales, settling it. */
@RunWith(RobolectricTestRunner::class)
class BoxOfficeTest {

    /**
     * A new server is built for each test, and each route answers with the last body put on it.
     */
    private val server = ApiStandIn().pointAppHere()

    /**
     * One activity with its venue; the venue's city feeds the row's city line.
     */
    private val act = """{"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000},"venue":{"name":"livehouse","city":"上海"}}"""

    @Before
    fun signedInVenue() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"场地"}""")
    }

    @After
    fun close() = server.close()

    /**
     * Steps the main looper in 50 ms slices until done holds or 5 seconds pass, and leaves failure
     * to the next assertion.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Builds one box office item around act; the stats are fixed, so every figure a test reads
     * back comes from here: 12 orders, 2160.0 total, 9 present.
     */
    private fun detail(status: String, checkout: String) =
        """{"activity":$act,"status":"$status","checkout":"$checkout","activityTicketSt":{"orderCount":12,"saleTotalPrice":2160.0,"actualPresentCount":9,"checkinOrderCount":8,"toCheckinOrderCount":4}}"""

    /**
     * The detail screen reads only activity_id from its intent.
     */
    private fun openDetail(): BoxOfficeDetailActivity = Robolectric.buildActivity(BoxOfficeDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BoxOfficeDetailActivity::class.java).putExtra("activity_id", "act1")).setup().get()

    @Test
    fun theListShowsMySalesAndAnActivityCanBeSettled() {
        // unCheckoutCount fills the first tab's badge and refundCount fills the fourth's.
        server.put("POST", "simulorder/ticket/checkout/st", """{"unCheckoutCount":1,"refundCount":2}""")
        server.put("POST", "simulorder/ticket/checkout/list", """{"pageInfo":{"hasNextPage":0},"items":[${detail("UNCHECKOUT", "YES")}]}""")
        val list = Robolectric.buildActivity(BoxOfficeListActivity::class.java).setup().get()
        val tabs = list.findViewById<TabLayout>(R.id.tab_layout)
        // Both conditions are needed because the tabs come from the counts answer and the row from
        // the list answer, and either may arrive first.
        waitFor { tabs.tabCount == 4 && list.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 1 }
        assertEquals("1", tabs.getTabAt(0)!!.customView!!.findViewById<TextView>(R.id.count).text)
        assertEquals("2", tabs.getTabAt(3)!!.customView!!.findViewById<TextView>(R.id.count).text)
        // Uses any() rather than single(), since the list route may be called more than once; at
        // least one call must name this user and the UNCHECKOUT status.
        val bodies = server.requests("POST", "simulorder/ticket/checkout/list").map { it.body.readUtf8() }
        assertTrue(bodies.toString(), bodies.any { it.contains("\"userId\":\"u2\"") && it.contains("\"status\":\"UNCHECKOUT\"") })

        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Lays out the list so holder 0 exists to read and click.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        // The row joins orderCount 12 and saleTotalPrice 2160.0 as 已售12单 and 合计 ¥ 2160.0, with two
        // spaces on each side of the bar.
        assertEquals("已售12单  |  合计 ¥ 2160.0", row.findViewById<TextView>(R.id.st_text).text)
        row.performClick()
        val started = shadowOf(list).nextStartedActivity
        assertEquals(BoxOfficeDetailActivity::class.java.name, started.component!!.className)
        assertEquals("act1", started.getStringExtra("activity_id"))

        // The same item feeds the detail screen, and the checkout route answers with a msg for the
        // toast.
        server.put("POST", "simulorder/ticket/checkout/detail", detail("UNCHECKOUT", "YES"))
        server.put("POST", "simulorder/ticket/checkout", """{"result":true,"msg":"已申请结算"}""")
        val detail = openDetail()
        waitFor { detail.findViewById<TextView>(R.id.st_text).text.isNotEmpty() }
        // The detail labels the same total 销售收入, and its attendance line uses actualPresentCount
        // 9, not checkinOrderCount 8.
        assertEquals("已售12单  |  销售收入 ¥ 2160.0", detail.findViewById<TextView>(R.id.st_text).text)
        assertEquals("累计已入场: 9人", detail.findViewById<TextView>(R.id.st1_text).text)
        // The button only opens a confirm dialog; the request goes out when the dialog's positive
        // button is pressed.
        detail.findViewById<Button>(R.id.checkout_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After settling, the toast shows the answer's msg, and the detail is fetched a second
        // time.
        waitFor { ShadowToast.showedToast("已申请结算") && server.requests("POST", "simulorder/ticket/checkout/detail").size == 2 }
        assertTrue(ShadowToast.showedToast("已申请结算"))
        // The settle request names the activity by activityId in its body.
        assertTrue(server.requests("POST", "simulorder/ticket/checkout").single().body.readUtf8().contains("\"activityId\":\"act1\""))
        waitFor { server.requests("POST", "simulorder/ticket/checkout/detail").size == 2 }
    }

    @Test
    fun aRowWithoutItsActivityOrSalesBindsBlankBesideAFullOne() {
        server.put("POST", "simulorder/ticket/checkout/st", """{"unCheckoutCount":2,"refundCount":0}""")
        // The first item has only status and checkout, with no activity and no stats, and sits
        // before a full item.
        server.put("POST", "simulorder/ticket/checkout/list", """{"pageInfo":{"hasNextPage":0},"items":[{"status":"UNCHECKOUT","checkout":"YES"},${detail("UNCHECKOUT", "YES")}]}""")
        val list = Robolectric.buildActivity(BoxOfficeListActivity::class.java).setup().get()
        waitFor { list.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 2 }
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 1920)
        val bare = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        // Missing fields bind as empty text instead of failing the bind.
        assertEquals("", bare.findViewById<TextView>(R.id.time_text).text.toString())
        assertEquals("", bare.findViewById<TextView>(R.id.city_name_text).text.toString())
        assertEquals("", bare.findViewById<TextView>(R.id.st_text).text.toString())
        val full = recycler.findViewHolderForAdapterPosition(1)!!.itemView
        // The full row prefixes the venue city with 城市：.
        assertEquals("城市：上海", full.findViewById<TextView>(R.id.city_name_text).text.toString())
    }

    @Test
    fun aRefundedActivityListsItsBuyersAndTheEmailNeedsAnAddress() {
        // REFUND status with checkout NO, and one buyer with a count of 2.
        server.put("POST", "simulorder/ticket/checkout/detail", detail("REFUND", "NO"))
        server.put("POST", "simulorder/ticket/checkin/user", """{"pageInfo":{"hasNextPage":0},"items":[{"user":{"user":{"id":"u9","nickname":"买家","type":0}},"count":2}]}""")
        val detail = openDetail()
        // The buyers list lives in a fragment inside child_fragment_container, so the wait reaches
        // it through the fragment manager.
        waitFor { detail.supportFragmentManager.findFragmentById(R.id.child_fragment_container)?.view
            ?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 1 }
        // A refunded activity hides both the sales text and the pager.
        assertEquals(View.GONE, detail.findViewById<TextView>(R.id.sale_detail_text).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.view_pager).visibility)
        val body = server.requests("POST", "simulorder/ticket/checkin/user").single().body.readUtf8()
        // The buyers request names the activity and asks for status NOCHECKIN.
        assertTrue(body, body.contains("\"activityId\":\"act1\"") && body.contains("\"status\":\"NOCHECKIN\""))

        detail.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.action_send_email, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Sending with the field empty is refused with a toast, and the single() below also proves
        // that attempt sent nothing.
        dialog.findViewById<TextView>(R.id.send_text)!!.performClick()
        assertEquals("请填写正确的邮箱地址", ShadowToast.getTextOfLatestToast())
        // The export route fails with a 500 whose body is the expected toast.
        server.put("POST", "simulorder/ticket/data/delivery", 500, "邮件发送失败", null)
        dialog.findViewById<EditText>(R.id.edit_text)!!.setText("me@example.com")
        dialog.findViewById<TextView>(R.id.send_text)!!.performClick()
        waitFor { ShadowToast.showedToast("邮件发送失败") }
        // The typed address is sent in the request body.
        assertTrue(server.requests("POST", "simulorder/ticket/data/delivery").single().body.readUtf8().contains("me@example.com"))
        // The dialog is no longer showing after the failed send.
        assertTrue(!dialog.isShowing)
    }
}
