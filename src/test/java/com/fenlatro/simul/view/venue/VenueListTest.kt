/*
 * Checks the venue list and the venue search under Robolectric. SimulDataPrefs is cleared before
 * each test and then seeded with a located city or coordinates, while the server answers
 * simulv2/search/venue with canned JSON. The tests read back the request bodies, the rows and the
 * activities each click starts. Rows can only be reached after firstRow forces a layout, and
 * waitFor gives the asynchronous search time to land before the checks.
 */
package com.fenlatro.simul.view.venue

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
import com.fenlatro.simul.model.City
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.city.SelectCityActivity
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

/** Venues of a city (the explore tab's 更多 venues) and the venue search. */
@RunWith(RobolectricTestRunner::class)
class VenueListTest {

    private val server = ApiStandIn().pointAppHere()
    /**
     * One venue on a single page (hasNextPage 0) at distance 2.5, which the row shows as 2.5km
     * with a trailing space.
     */
    private val found = """{"pageInfo":{"hasNextPage":0},"items":[{"venue":{"id":"v1","name":"MAO Livehouse"},"distance":2.5}]}"""

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Removes stored data so each test starts with no located city and no coordinates.
        SimulDataPrefs.remove()
    }

    @After
    fun close() = server.close()

    /**
     * Unlike an asserting wait, this returns quietly at its 5 s deadline, so the assertion after
     * each call is what reports a timeout.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Measures and lays out the list on every call, since rows get view holders only after layout.
     * Returns null while the adapter has no row.
     */
    private fun firstRow(activity: Activity): View? {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(0)?.itemView
    }

    /**
     * Reads a clone of each body because reading a buffer consumes it, and bodies() is called
     * several times on the same requests.
     */
    private fun bodies() = server.requests("POST", "simulv2/search/venue").map { it.body.clone().readUtf8() }

    @Test
    fun venuesOfTheLocatedCityThenOfTheChosenCityOpenTheirPage() {
        server.put("POST", "simulv2/search/venue", found)
        // With a located city name and code, the list starts filtered to that city, sending
        // cityCode and no coordinates.
        SimulDataPrefs.put("located_city_name", "北京")
        SimulDataPrefs.put("located_city_code", "110100")

        val list = Robolectric.buildActivity(VenueListActivity::class.java).setup().get()
        waitFor { firstRow(list) != null }
        assertEquals("北京", list.findViewById<TextView>(R.id.switch_city).text)
        assertTrue(bodies().single().contains("\"cityCode\":\"110100\""))
        assertFalse(bodies().single().contains("latitude"))
        assertEquals("MAO Livehouse", firstRow(list)!!.findViewById<TextView>(R.id.venue_name).text)
        assertEquals("2.5km ", firstRow(list)!!.findViewById<TextView>(R.id.distance).text)
        firstRow(list)!!.performClick()
        assertEquals(VenueProfileActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        list.findViewById<View>(R.id.switch_city).performClick()
        val pick = shadowOf(list).nextStartedActivity
        assertEquals(SelectCityActivity::class.java.name, pick.component!!.className)
        // Registered before the result is delivered, so the reload for the new city gets the empty
        // answer.
        server.put("POST", "simulv2/search/venue", """{"pageInfo":{"hasNextPage":0},"items":[]}""")
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("city", City("上海", "310100")))
        // Waits for both the second request and the empty tip, since the tip appears only once the
        // empty answer is shown, and the list is then hidden.
        waitFor { bodies().size == 2 && list.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }
        assertTrue(bodies()[1].contains("\"cityCode\":\"310100\""))
        assertEquals("上海", list.findViewById<TextView>(R.id.switch_city).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.recycler_view).visibility)

        // The toolbar's search action opens the search page.
        list.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.search_action, 0)
        assertEquals(VenueSearchActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSearchSendsTheKeywordWithTheLocationAndAFailureIsToldTheUser() {
        server.put("POST", "simulv2/search/venue", found)
        // Only coordinates are stored here, and the search sends them together with the keyword.
        SimulDataPrefs.put("located_latitude", 31.2)
        SimulDataPrefs.put("located_longitude", 121.5)
        val search = Robolectric.buildActivity(VenueSearchActivity::class.java).setup().get()
        val box = search.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.action_search).actionView as SearchView
        // Passing true submits the query, which starts the search.
        box.setQuery("MAO", true)
        waitFor { firstRow(search) != null }
        assertTrue(bodies().single().let { it.contains("\"keyword\":\"MAO\"") && it.contains("\"latitude\":31.2") })
        firstRow(search)!!.performClick()
        assertEquals("v1", shadowOf(search).nextStartedActivity.getStringExtra("id"))

        // A 500 answer carrying a message; the test expects a toast with that same text.
        server.put("POST", "simulv2/search/venue", 500, "搜索失败", null)
        box.setQuery("Live", true)
        waitFor { ShadowToast.showedToast("搜索失败") }
        assertTrue(ShadowToast.showedToast("搜索失败"))
    }

    @Test
    fun reopenedWithoutTheLocatedCityNameItLoadsEveryCity() {
        server.put("POST", "simulv2/search/venue", found)
        SimulDataPrefs.put("located_city_name", "北京")
        SimulDataPrefs.put("located_city_code", "110100")
        val first = Robolectric.buildActivity(VenueListActivity::class.java).setup()
        waitFor { firstRow(first.get()) != null }
        // The full teardown runs before the second open, so whatever the page stores or clears on
        // leaving has already happened.
        first.pause().stop().destroy()

        val again = Robolectric.buildActivity(VenueListActivity::class.java).setup().get()
        waitFor { bodies().size == 2 }
        // The second open shows 不限城市 and sends no cityCode, so it loads venues of every city.
        assertEquals("不限城市", again.findViewById<TextView>(R.id.switch_city).text)
        assertFalse(bodies()[1].contains("cityCode"))
        // The located city stays for the rest of the app.
        assertEquals("110100", SimulDataPrefs.getString("located_city_code"))
    }
}
