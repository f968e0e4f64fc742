/*
 * Checks the media grid for an entity and the full-screen pager that a tap on it opens. Each test
 * first gives the ApiStandIn server a canned answer for one media list endpoint, then opens the
 * list with an entity id and numeric type. It waits for the asynchronous load by pumping the main
 * looper. It then checks what was requested and what is shown. Activities opened through start are
 * recorded so that close can tear them down before the server is shut.
 */
package com.fenlatro.simul.view.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/** "图像影像": the media grid of an artist, venue or brand and the full-screen pager it opens. */
@RunWith(RobolectricTestRunner::class)
class ImageListActivityTest {

    /**
     * Created per test instance; the app's calls go to this server, answers are registered with
     * put, and what the app sent is read back with requests.
     */
    private val server = ApiStandIn().pointAppHere()
    /**
     * Every controller built by start, so close can take each through pause, stop and destroy.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun signedIn() {
        // Registers Picasso's initialising provider under the app's authority, which the image
        // loading in these screens needs under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Stores a signed-in user so the screens do not treat the session as logged out.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明"}""")
    }

    @After
    fun close() {
        // Torn down before the server closes, so no activity is left running against a closed
        // server.
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Polls the condition until it holds. Each pass advances the main looper by 50 ms of simulated
     * time and sleeps 5 ms of real time so background network threads can deliver. The assertion
     * fails with "waited for …" once 8 s of real time pass.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Builds and fully sets up the activity from the intent, recording its controller for close.
     */
    private fun <T : android.app.Activity> start(intent: Intent, type: Class<T>): T {
        val controller = Robolectric.buildActivity(type, intent)
        started.add(controller)
        return controller.setup().get()
    }

    @Test
    fun aVenuesMediaOpenFullScreenAtTheTappedOne() {
        server.put("POST", "simulv2/venue/media/list", """{"pageInfo":{"hasNextPage":0},"items":[
            {"id":"m1","type":"IMAGE","url":"https://img.example/venue-media-1.jpg","thumbnailUrl":"https://img.example/venue-thumb-1.jpg"},
            {"id":"m2","type":"IMAGE","url":"https://img.example/venue-media-2.jpg","thumbnailUrl":"https://img.example/venue-thumb-2.jpg"}]}""")
        // Type 2 with id "v1" selects the venue list, so only the venue endpoint is answered here.
        val list = start(Intent(RuntimeEnvironment.getApplication(), ImageListActivity::class.java)
            .putExtra("id", "v1").putExtra("type", 2), ImageListActivity::class.java)

        val grid = list.findViewById<RecyclerView>(R.id.recycler_view)
        until("the media") { grid.adapter!!.itemCount == 2 }
        // The one venue list request must carry the intent's id as params.venueId.
        assertEquals("v1", JSONObject(server.requests("POST", "simulv2/venue/media/list").single().body.readUtf8())
            .getJSONObject("params").getString("venueId"))
        // Robolectric does not lay views out by itself; without an explicit measure and layout the
        // grid has no view holders and the lookup below returns null.
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
        // Position 1 is the second item, m2.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = shadowOf(list).nextStartedActivity
        assertEquals(ImageDetailActivity::class.java.name, detail.component!!.className)

        val pager = start(detail, ImageDetailActivity::class.java)
        // The pager opens at the tapped index shown one-based: position 1 of two items reads "2 /
        // 2".
        assertEquals("2 / 2", pager.findViewById<TextView>(R.id.page).text.toString())
    }

    @Test
    fun aBrandWithNoMediaShowsTheEmptyTip() {
        server.put("POST", "simulv2/brand/media/list", """{"pageInfo":{"hasNextPage":0},"items":[]}""")
        // Type 3 with id "b1" selects the brand list.
        val list = start(Intent(RuntimeEnvironment.getApplication(), ImageListActivity::class.java)
            .putExtra("id", "b1").putExtra("type", 3), ImageListActivity::class.java)
        until("the empty tip") { list.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }
        // With no items, the grid is hidden and only the tip shows.
        assertEquals(View.GONE, list.findViewById<View>(R.id.recycler_view).visibility)
    }
}
