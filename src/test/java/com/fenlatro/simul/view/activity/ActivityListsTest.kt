/*
 * Runs three event-list screens under Robolectric against the ApiStandIn server:
 * FollowedActivitiesActivity, ArrivedActivityListActivity and EndedActivitiesActivity. The last is
 * reached both from an artist page and directly by id and type extras. Each test registers answers
 * with put, opens a screen, and waits with until for the first row or a toast. It then checks the
 * toolbar title, the recorded request and where tapping the first row leads. items is the one-row
 * page shared by the list answers, and firstName and tapFirst read and tap its row 0.
 */
package com.fenlatro.simul.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.artist.ArtistProfileActivity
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
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The events a user wants to go to, the events a user attended, an artist's past events. */
@RunWith(RobolectricTestRunner::class)
class ActivityListsTest {

    private val server = ApiStandIn().pointAppHere()
    private val begin = System.currentTimeMillis() + 86_400_000L
    /**
     * One event, a7 in 上海 named 秋日专场, with hasNextPage 0. Rows show the city and then the name, so
     * firstName reads 上海 秋日专场.
     */
    private val items = """{"items":[{"activity":{"id":"a7","name":"秋日专场","beginTime":$begin,
        "endTime":${begin + 3_600_000L}},"venue":{"name":"星空剧场","city":"上海"}}],"pageInfo":{"hasNextPage":0}}"""

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Every test starts signed out, unless it stores a user itself.
        LoginAccountPrefs.remove("current_login", "user_info")
    }

    @After
    fun close() = server.close()

    /**
     * Same polling as the other screen tests: up to 5000 ms in 50 ms main-looper steps with 5 ms
     * sleeps, returning quietly on timeout.
     */
    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * The intent lambda is applied to the new Intent before the build, so the extras are in place
     * when the screen is created.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent.() -> Unit): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply(intent)).setup().get()

    /**
     * Null until row 0 has a bound view holder, which lets until poll it.
     */
    private fun firstName(list: RecyclerView) = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.name)?.text?.toString()

    /** Taps the first row and returns the activity id the detail screen is opened with. */
    private fun tapFirst(screen: Activity, list: RecyclerView): String? {
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Reads and removes the next intent recorded on the application.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ActivityDetailActivity::class.java.name, next.component!!.className)
        return next.getStringExtra("activity_id")
    }

    @Test
    fun wantToGoListsShowTheCountsAndEachStatus() {
        server.put("GET", "simulv2/user/statistic/follow/activity", """{"allCount":4,"hasNotBegunCount":2,"onGoingCount":1,"hasEndCount":1}""")
        server.put("POST", "simulv2/user/followedActivities", items)
        val screen = open(FollowedActivitiesActivity::class.java) { putExtra("user_id", "u2") }
        // A lambda because the pager's page and its list appear only after the screen lays out;
        // findViewById on view_pager searches the pages it currently holds.
        val list = { screen.findViewById<View>(R.id.view_pager).findViewById<RecyclerView>(R.id.recycler_view) }
        // The title starts as Ta想去 and gains the count when the statistics answer lands, so both
        // the row and the changed title are awaited.
        until { list()?.let { firstName(it) } != null && screen.findViewById<Toolbar>(R.id.tool_bar).title != "Ta想去" }

        assertEquals("u2", server.requests("GET", "simulv2/user/statistic/follow/activity").single().requestUrl!!.queryParameter("userId"))
        // allCount 4 is appended to the title after a space.
        assertEquals("Ta想去 4", screen.findViewById<Toolbar>(R.id.tool_bar).title)
        assertEquals(3, screen.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        val sent = server.requests("POST", "simulv2/user/followedActivities").map { it.body.readUtf8() }
        // Each of the three statuses must appear in some list request that also names u2.
        listOf("HasNotBegun", "OnGoing", "HasEnd").forEach { status -> assertTrue(sent.any { it.contains(status) && it.contains("u2") }) }
        assertEquals("上海 秋日专场", firstName(list()))
        assertEquals("a7", tapFirst(screen, list()))
    }

    @Test
    fun myWantToGoTitleAndAFailedListAnswer() {
        // The stored user's id equals the user_id extra, so the title is 我想去 instead of Ta想去.
        LoginAccountPrefs.put("user_info", """{"id":"me"}""")
        server.put("POST", "simulv2/user/followedActivities", 500, "服务繁忙", null)
        server.put("GET", "simulv2/user/statistic/follow/activity", 500, "服务繁忙", null)
        val screen = open(FollowedActivitiesActivity::class.java) { putExtra("user_id", "me") }
        until { ShadowToast.getTextOfLatestToast() == "服务繁忙" }
        // With the statistics failing, no count is appended to the title.
        assertEquals("我想去", screen.findViewById<Toolbar>(R.id.tool_bar).title)
        assertEquals("服务繁忙", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun attendedListShowsTheEventsAndOpensOne() {
        server.put("POST", "simulv2/user/paricipateActivities", items)
        // The count extra of 1 ends the title, and the list request carries userId u2.
        val screen = open(ArrivedActivityListActivity::class.java) { putExtra("user_id", "u2"); putExtra("count", 1) }
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        until { firstName(list) != null }

        assertEquals("Ta去过的活动 1", screen.findViewById<Toolbar>(R.id.tool_bar).title)
        assertTrue(server.requests("POST", "simulv2/user/paricipateActivities").single().body.readUtf8().contains(""""userId":"u2""""))
        assertEquals("上海 秋日专场", firstName(list))
        assertEquals("a7", tapFirst(screen, list))
    }

    @Test
    fun attendedListEmptyShowsTheTips() {
        server.put("POST", "simulv2/user/paricipateActivities", """{"items":[]}""")
        val screen = open(ArrivedActivityListActivity::class.java) { putExtra("user_id", "u2") }
        // Waits for the request first and then for the tips, so the tips check never runs before
        // the empty answer arrives.
        until { server.requests("POST", "simulv2/user/paricipateActivities").isNotEmpty() }
        until { screen.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty_tips).visibility)
        // An empty page hides the list and shows the tips.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recycler_view).visibility)
    }

    /** From the artist's page, 过往演出 opens its past events with the ended count its profile carries. */
    @Test
    fun pastEventsOfAnArtistAVenueAndABrand() {
        // hasEndCount 9 from the artist answer reaches the ended screen's title as 过往演出 9 through
        // the started intent.
        server.put("GET", "simulv2/artist", """{"artist":{"id":"ar1","name":"新裤子"},"st":{"hasEndCount":9}}""")
        server.put("POST", "simulv2/artist/endActivities", items)
        server.put("POST", "simulv2/artist/recentActivities", """{"items":[]}""")
        val page = open(ArtistProfileActivity::class.java) { putExtra("id", "ar1") }
        // ended_text is tapped only after the profile has loaded its name.
        until { page.findViewById<TextView>(R.id.name_text).text.isNotEmpty() }
        page.findViewById<View>(R.id.ended_text).performClick()
        val started = shadowOf(page).nextStartedActivity
        // Built from the intent the profile started, which carries the artist id.
        val screen = Robolectric.buildActivity(EndedActivitiesActivity::class.java, started).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        until { firstName(list) != null }
        assertEquals("过往演出 9", screen.findViewById<Toolbar>(R.id.tool_bar).title)
        // The ended-events request body carries the artist id ar1.
        assertTrue(server.requests("POST", "simulv2/artist/endActivities").single().body.readUtf8().contains(""""id":"ar1""""))
        assertEquals("a7", tapFirst(screen, list))

        server.put("POST", "simulv2/brand/endActivities", """{"items":[]}""")
        // Opened directly by id and type. Here type 3 is paired with an empty answer at
        // brand/endActivities, and the test expects the empty tips.
        val brand = open(EndedActivitiesActivity::class.java) { putExtra("id", "b1"); putExtra("type", 3) }
        until { brand.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, brand.findViewById<View>(R.id.empty_tips).visibility)

        server.put("POST", "simulv2/venue/endActivities", 500, "场地不存在", null)
        // type 2 is paired with a failing venue/endActivities, and the server's message is
        // toasted.
        open(EndedActivitiesActivity::class.java) { putExtra("id", "v1"); putExtra("type", 2) }
        until { ShadowToast.getTextOfLatestToast() == "场地不存在" }
        assertEquals("场地不存在", ShadowToast.getTextOfLatestToast())
    }
}
