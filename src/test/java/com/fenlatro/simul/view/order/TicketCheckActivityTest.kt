/*
 * Checks tickets at a venue under Robolectric, with a test server answering the event list and
 * each check-in, and the signed-in account set in LoginAccountPrefs as a venue user. A test picks
 * an event from the list, which either opens zxing's CaptureActivity or refuses with a toast. The
 * scanned text is handed back through receiveResult, and the screen posts it to ticket/checkin.
 * The answer appears in the TicketCheckDialog tagged ticket_check or, on an error, as a toast.
 */
package com.fenlatro.simul.view.order

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.contribute.ranking.ProfileFragment
import app.share.dialog.TicketCheckDialog
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.open
import com.fenlatro.simul.view.signin.waitFor
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Checking a buyer's ticket at the door; zxing's scanner hands back the code it read, as the camera would. */
@RunWith(RobolectricTestRunner::class)
class TicketCheckActivityTest {

    /**
     * A fresh server per test instance; answers are set with put and received calls read with
     * requests.
     */
    private val server = ApiStandIn().pointAppHere()

    /**
     * Signs in u2, of type 2 with entityId v1, and answers the event list with two rows: act1 open
     * for check-in and act2 not.
     */
    @Before
    fun signedInVenue() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"场地"}""")
        LoginAccountPrefs.put("current_login", "u2")
        server.put("POST", "simulorder/ticket/activity/list", """{"pageInfo":{"hasNextPage":0},"items":[
            {"activity":{"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000}},"enableCheckin":true},
            {"activity":{"activity":{"id":"act2","name":"旧专场"}},"enableCheckin":false}]}""")
    }

    @After
    fun close() = server.close()

    /**
     * RecyclerView makes no item views until it is measured and laid out, so the list is given a
     * 1080×1920 size before the row at position is clicked. waitFor first holds until both events
     * are loaded.
     */
    private fun pick(activity: TicketCheckActivity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount == 2 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The scanner the screen opened reads [code] and returns it. */
    private fun scanned(activity: TicketCheckActivity, code: String) {
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, scanner.component!!.className)
        // receiveResult delivers RESULT_OK with the code under zxing's Intents.Scan.RESULT key,
        // the form in which the scanner returns what it read.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
    }

    /**
     * Null until the screen has added the dialog.
     */
    private fun dialog(activity: TicketCheckActivity) =
        activity.supportFragmentManager.findFragmentByTag("ticket_check") as TicketCheckDialog?

    private fun checkIns() = server.requests("POST", "simulorder/ticket/checkin")

    @Test
    fun fromMyPageEachScannedCodeIsCheckedAndTheAnswerShown() {
        // Venue v1's profile for the 我 tab. The camera permission is granted beforehand so the
        // scanner can be opened.
        server.put("GET", "simulv2/venue", """{"venue":{"id":"v1","name":"livehouse"},"user":{"id":"u2","type":2,"entityId":"v1"}}""")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.me_tab).performClick()
        // Idles so the tab's fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val me = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        // The toolbar's ticket_check item starts TicketCheckActivity, which open then builds from
        // the started intent.
        me.requireView().findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.ticket_check, 0)
        val activity = open<TicketCheckActivity>(shadowOf(main).nextStartedActivity)
        pick(activity, 0)
        // The tips text names the picked event, act1.
        assertEquals("请扫描购票二维码：夏夜专场", activity.findViewById<TextView>(R.id.scan_tips_text).text)

        // Traced into the dialog: checkinSuccessCount 1 and remainCheckinCount 1 give 已用1次，还剩1次,
        // allowPresentCount 2 gives 2人, and checkinOrderCount 5 gives 已验：5.
        server.put("POST", "simulorder/ticket/checkin", """{"result":"SUCCESS",
            "activity":{"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000}},
            "simulTicket":{"ticketType":"ADMISSION","ticketName":"双人票","ticketPrice":180.0,"allowPresentCount":2},
            "orderTicketSt":{"checkinSuccessCount":1,"remainCheckinCount":1},"activityTicketSt":{"checkinOrderCount":5}}""")
        scanned(activity, "T-0001")
        waitFor { dialog(activity)?.view != null }
        // The one check-in sent carries the scanned code and the picked event's id.
        val body = checkIns().single().body.readUtf8()
        assertTrue(body, body.contains("\"ticketNo\":\"T-0001\"") && body.contains("\"activityId\":\"act1\""))
        val view = dialog(activity)!!.requireView()
        assertEquals("已用1次，还剩1次", view.findViewById<TextView>(R.id.check_status_text).text)
        assertEquals("2人", view.findViewById<TextView>(R.id.check_count_text).text)
        assertEquals("已验：5", view.findViewById<TextView>(R.id.check_user_text).text)

        // "继续验票" opens the scanner for the next code; a refused one shows the server's word and scanning goes on.
        server.put("POST", "simulorder/ticket/checkin", 500, "票码无效", null)
        view.findViewById<Button>(R.id.continue_check).performClick()
        // Idles so the click has started the scanner before scanned looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        scanned(activity, "T-0002")
        waitFor { ShadowToast.showedToast("票码无效") }
        assertTrue(ShadowToast.showedToast("票码无效"))
        // The second request carries the second code, and the scanner is opened again for the next
        // one.
        assertTrue(checkIns()[1].body.readUtf8().contains("\"ticketNo\":\"T-0002\""))
        assertEquals(CaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun noScannerForAnEventWithoutCheckAndAFailedCheckSaysSo() {
        // Opened directly rather than from the profile page.
        val activity = open<TicketCheckActivity>(Intent(RuntimeEnvironment.getApplication(), TicketCheckActivity::class.java))
        // act2 has enableCheckin false, so the screen refuses it with a toast and starts no
        // scanner.
        pick(activity, 1)
        assertEquals("该活动未开启验票", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // result FAIL is shown in the dialog as 验票失败, not as a toast.
        server.put("POST", "simulorder/ticket/checkin", """{"result":"FAIL","activity":{"activity":{"id":"act1","name":"夏夜专场"}}}""")
        pick(activity, 0)
        scanned(activity, "T-9")
        waitFor { dialog(activity)?.view != null }
        assertEquals("验票失败", dialog(activity)!!.requireView().findViewById<TextView>(R.id.check_status_text).text)
    }
}
