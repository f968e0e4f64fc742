package com.fenlatro.simul.view.order

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.share.dialog.TicketCheckDialog
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** J66, checking a buyer's ticket at the door; the scanner hands in the code it read. */
@RunWith(RobolectricTestRunner::class)
class TicketCheckActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedInVenue() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"场地"}""")
        server.put("POST", "simulorder/ticket/activity/list", """{"pageInfo":{"hasNextPage":0},"items":[
            {"activity":{"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000}},"enableCheckin":true},
            {"activity":{"activity":{"id":"act2","name":"旧专场"}},"enableCheckin":false}]}""")
    }

    @After
    fun close() = server.close()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun openAndPick(position: Int): TicketCheckActivity {
        val activity = Robolectric.buildActivity(TicketCheckActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return activity
    }

    private fun dialog(activity: TicketCheckActivity) =
        activity.supportFragmentManager.findFragmentByTag("ticket_check") as TicketCheckDialog?

    @Test
    fun aScannedCodeIsCheckedAndTheResultShown() {
        server.put("POST", "simulorder/ticket/checkin", """{"result":"SUCCESS",
            "activity":{"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000}},
            "simulTicket":{"ticketType":"ADMISSION","ticketName":"双人票","ticketPrice":180.0,"allowPresentCount":2},
            "orderTicketSt":{"checkinSuccessCount":1,"remainCheckinCount":1},"activityTicketSt":{"checkinOrderCount":5}}""")
        val activity = openAndPick(0)
        assertEquals("请扫描购票二维码：夏夜专场", activity.findViewById<TextView>(R.id.scan_tips_text).text)

        activity.onCodeScanned("T-0001")
        waitFor { dialog(activity)?.view != null }
        val body = server.requests("POST", "simulorder/ticket/checkin").single().body.readUtf8()
        assertTrue(body, body.contains("\"ticketNo\":\"T-0001\"") && body.contains("\"activityId\":\"act1\""))
        val view = dialog(activity)!!.requireView()
        assertEquals("已用1次，还剩1次", view.findViewById<TextView>(R.id.check_status_text).text)
        assertEquals("2人", view.findViewById<TextView>(R.id.check_count_text).text)
        assertEquals("已验：5", view.findViewById<TextView>(R.id.check_user_text).text)

        // While the result shows, another read is not sent; "继续验票" lets the next one through.
        activity.onCodeScanned("T-0002")
        view.findViewById<Button>(R.id.continue_check).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.onCodeScanned("T-0003")
        waitFor { server.requests("POST", "simulorder/ticket/checkin").size == 2 }
        assertTrue(server.requests("POST", "simulorder/ticket/checkin")[1].body.readUtf8().contains("T-0003"))
    }

    @Test
    fun noCheckWithoutAnOpenActivityAndARefusedTicketShowsTheFailure() {
        val activity = openAndPick(1)
        assertEquals("该活动未开启验票", ShadowToast.getTextOfLatestToast())
        activity.onCodeScanned("T-0001")
        assertEquals("请先选择验票的活动", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulorder/ticket/checkin").isEmpty())

        server.put("POST", "simulorder/ticket/checkin", """{"result":"FAIL","activity":{"activity":{"id":"act1","name":"夏夜专场"}}}""")
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.onCodeScanned("T-9")
        waitFor { dialog(activity)?.view != null }
        assertEquals("验票失败", dialog(activity)!!.requireView().findViewById<TextView>(R.id.check_status_text).text)

        dialog(activity)!!.dismiss()
        server.put("POST", "simulorder/ticket/checkin", 500, "票码无效", null)
        activity.onContinueCheck(app.event.ContinueCheckEvent(0, null))
        activity.onCodeScanned("T-10")
        waitFor { ShadowToast.getTextOfLatestToast() == "票码无效" }
        assertEquals("票码无效", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
