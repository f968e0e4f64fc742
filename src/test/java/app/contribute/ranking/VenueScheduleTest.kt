/*
 * Follows a venue account from the 我的 tab to CreateSchemaActivity, the poster screen, and checks
 * the requests that screen makes. Setup signs in a type 2 user with entity v1 and stubs the venue
 * and its recent activities. The first test reaches the poster through the profile page; the
 * others build CreateSchemaActivity directly from an intent carrying the id. QR generation comes
 * first: when it fails the venue is never fetched and saving stores nothing.
 */
package app.contribute.ranking

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.recent.CreateSchemaActivity
import com.fenlatro.simul.view.main.MainActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** A venue's schedule poster: 我的 → recent events → the poster screen and the data it loads. */
@RunWith(RobolectricTestRunner::class)
class VenueScheduleTest {

    private val server = ApiStandIn().pointAppHere()

    /**
     * A single event with hasNextPage 0, shared by the profile tab and the poster screen.
     */
    private val activities = """{"pageInfo":{"hasNextPage":0},"items":[
        {"activity":{"id":"act1","name":"夏夜专场","beginTime":1760000000000,"endTime":1760007200000},"venue":{"id":"v1","name":"livehouse","city":"上海"}}]}"""

    @Before
    fun signedInVenue() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"livehouse"}""")
        LoginAccountPrefs.put("current_login", "u2")
        server.put("GET", "simulv2/venue", """{"venue":{"id":"v1","name":"livehouse","city":"上海"},"user":{"id":"u2","type":2,"entityId":"v1","nickname":"livehouse"}}""")
        server.put("POST", "simulv2/venue/recentActivities", activities)
    }

    @After
    fun close() = server.close()

    /**
     * Same polling as ProfileFragmentTest: virtual 50 ms looper steps plus a 5 ms real sleep,
     * giving up silently after five seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun myRecentEventsLeadToThePosterWhichLoadsItsCodeVenueAndEvents() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.me_tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val me = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        // The create_schema_text entry only becomes visible once the venue page has loaded, so the
        // test waits on its visibility.
        waitFor { me.view?.findViewById<TextView>(R.id.create_schema_text)?.visibility == View.VISIBLE }
        me.requireView().findViewById<TextView>(R.id.create_schema_text).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CreateSchemaActivity::class.java.name, intent.component!!.className)
        // The poster is handed the venue's entity id v1 from the stored login.
        assertEquals("v1", intent.getStringExtra("id"))

        server.put("POST", "simulv2/qrcode/generate", """{"id":"v1","url":"${server.url()}qr.png"}""")
        Robolectric.buildActivity(CreateSchemaActivity::class.java, intent).setup().get()
        // The profile tab already made one recent-activities request, so a second one means the
        // poster screen has loaded its events.
        waitFor { server.requests("POST", "simulv2/venue/recentActivities").size == 2 }
        val qr = server.requests("POST", "simulv2/qrcode/generate").single().body.readUtf8()
        // The body is the failure message, so a mismatch shows what was actually sent.
        assertTrue(qr, qr.contains("\"id\":\"v1\"") && qr.contains("\"type\":\"VENUE\""))
        // last() skips the profile tab's venue request and checks the poster's own.
        assertEquals("v1", server.requests("GET", "simulv2/venue").last().requestUrl!!.queryParameter("id"))
        // Index 1 is the poster's request, the first being the profile tab's.
        assertTrue(server.requests("POST", "simulv2/venue/recentActivities")[1].body.readUtf8().contains("\"id\":\"v1\""))
    }

    @Test
    fun aFailedCodeStopsThePosterWithTheMessage() {
        server.put("POST", "simulv2/qrcode/generate", 500, "二维码生成失败", null)
        // The poster is started straight from an intent, so no profile tab runs and any venue
        // request would come from the poster.
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreateSchemaActivity::class.java).putExtra("id", "v1")
        Robolectric.buildActivity(CreateSchemaActivity::class.java, intent).setup().get()
        waitFor { ShadowToast.showedToast("二维码生成失败") }
        assertTrue(ShadowToast.showedToast("二维码生成失败"))
        // With the code failed the poster stops before asking for the venue.
        assertTrue(server.requests("GET", "simulv2/venue").isEmpty())
    }

    @Test
    fun savingAfterAFailedCodeSavesNothing() {
        server.put("POST", "simulv2/qrcode/generate", 500, "二维码生成失败", null)
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreateSchemaActivity::class.java).putExtra("id", "v1")
        val poster = Robolectric.buildActivity(CreateSchemaActivity::class.java, intent).setup().get()
        waitFor { ShadowToast.showedToast("二维码生成失败") }
        // Saving with no code loaded must not report a saved image.
        poster.findViewById<View>(R.id.save_image_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast("已保存到本地相册"))
    }
}
