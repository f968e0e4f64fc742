/*
 * Tests the list of all activities opened from the explore tab and the keyword search screen, both
 * of which post to simulv2/search/activity. Each test gives the server a canned answer, waits for
 * the first RecyclerView row to bind, and then reads the posted JSON bodies to check which filters
 * were sent. A city choice goes through SelectCityActivity and comes back as an activity result,
 * which triggers a second search. PicassoProvider is set up and SimulDataPrefs is cleared before
 * each test.
 */
package com.fenlatro.simul.view.main.explore

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.activity.ActivitySearchActivity
import com.fenlatro.simul.view.city.SelectCityActivity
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

/** All activities with city and sort filters, searching them by keyword. */
@RunWith(RobolectricTestRunner::class)
class ExploreActivitiesTest {

    private val server = ApiStandIn().pointAppHere()
    /**
     * A single page (hasNextPage 0) with one hit, activity a1; its row is the one tapped later to
     * open the detail screen.
     */
    private val found = """{"pageInfo":{"hasNextPage":0},"items":[{"hitInstance":{"activity":{"id":"a1","name":"春日音乐节"}}}]}"""

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clearing SimulDataPrefs drops any located city stored by an earlier test.
        SimulDataPrefs.remove()
    }

    @After
    fun close() = server.close()

    /**
     * Polls check for up to 5 s. Each pass advances the main looper by 50 ms so posted callbacks
     * run, then sleeps 5 ms of real time for the network thread. It returns silently on timeout,
     * so callers follow it with their own assertion.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * The list binds no rows until it is measured and laid out, hence the forced 1000x2000 layout.
     * Returns null while the position is not bound yet, which is the condition waitFor polls on.
     */
    private fun row(activity: Activity, position: Int = 0): View? {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /**
     * clone() reads a copy of each recorded body, so the bodies can be read again each time this
     * helper is called.
     */
    private fun searchBodies() = server.requests("POST", "simulv2/search/activity").map { it.body.clone().readUtf8() }

    @Test
    fun allActivitiesAskForTheLocatedCityThenTheChosenOne() {
        server.put("POST", "simulv2/search/activity", found)
        server.put("GET", "simulv2/city/all", """{"hot":[],"all":[{"name":"上海","cityCode":"310100","pinyin":"s"}]}""")
        // The located city, 110100, is what the first search must send before the user chooses any
        // city.
        SimulDataPrefs.put("located_city_name", "北京")
        SimulDataPrefs.put("located_city_code", "110100")
        // What the explore tab's 更多 sends.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExploreActivityActivity::class.java).putExtra("recent_type", "RECENTBEGIN")
        val all = Robolectric.buildActivity(ExploreActivityActivity::class.java, intent).setup().get()
        waitFor { row(all) != null }
        // single() also proves that opening the screen posts exactly one search.
        assertTrue(searchBodies().single().let { it.contains("\"cityCode\":\"110100\"") && it.contains("\"recentType\":\"RECENTBEGIN\"") })
        assertEquals("最近开始", all.findViewById<TextView>(R.id.new_online_text).text)

        all.findViewById<View>(R.id.switchCityText).performClick()
        val pick = shadowOf(all).nextStartedActivity
        assertEquals(SelectCityActivity::class.java.name, pick.component!!.className)
        val select = Robolectric.buildActivity(SelectCityActivity::class.java, pick).setup().get()
        // Row 3 is tapped, and the result carries 310100, the only city in the canned city list,
        // so that row is the 上海 entry.
        waitFor { row(select, 3) != null }
        row(select, 3)!!.performClick()
        assertTrue(select.isFinishing)
        // Robolectric does not pass results between activities by itself, so the picker's result
        // intent is handed back to the list by hand.
        shadowOf(all).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).resultIntent)
        waitFor { searchBodies().size == 2 }
        // The list of bodies is the failure message, so a mismatch prints every body that was
        // sent.
        assertTrue(searchBodies().toString(), searchBodies()[1].contains("\"cityCode\":\"310100\""))
        assertEquals("上海", all.findViewById<TextView>(R.id.switchCityText).text)

        row(all)!!.performClick()
        assertEquals("a1", shadowOf(all).nextStartedActivity.getStringExtra("activity_id"))
        // performIdentifierAction runs the toolbar's search item as if it had been tapped.
        all.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.action_search, 0)
        assertEquals(ActivitySearchActivity::class.java.name, shadowOf(all).nextStartedActivity.component!!.className)
    }

    @Test
    fun aKeywordSearchShowsItsResultsAndAFailureIsToldTheUser() {
        server.put("POST", "simulv2/search/activity", found)
        val search = Robolectric.buildActivity(ActivitySearchActivity::class.java).setup().get()
        val box = search.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.action_search).actionView as SearchView
        box.setQuery("音乐", true)
        waitFor { row(search) != null }
        assertTrue(searchBodies().single().contains("\"keyword\":\"音乐\""))
        row(search)!!.performClick()
        assertEquals(ActivityDetailActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)

        // The same endpoint now answers 500 with a message, and that message must appear as the
        // toast.
        server.put("POST", "simulv2/search/activity", 500, "搜索失败", null)
        box.setQuery("爵士", true)
        waitFor { ShadowToast.showedToast("搜索失败") }
        assertTrue(ShadowToast.showedToast("搜索失败"))
    }
}
