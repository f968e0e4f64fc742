/*
 * Tests ExploreSearchActivity, where a keyword is typed and its history is kept, and
 * DiscoverySearchResultActivity, whose five tab fragments each post the keyword to their own
 * simulv2/search endpoint. A search from the box launches the result screen with the keyword as an
 * extra. The tests build that screen from the captured intent, wait until every tab's list has
 * bound its first row, and then check request bodies, row text and the page each row opens.
 * History lives in SimulDataPrefs, which is cleared before each test, so every box instance and
 * the result screen's own search field share it.
 */
package com.fenlatro.simul.view.main.explore

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.user.UserProfileActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import com.squareup.picasso.PicassoProvider
import com.zhy.view.flowlayout.TagFlowLayout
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
import androidx.appcompat.view.menu.MenuBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Search everything: the search box with its history, and the five result tabs. */
@RunWith(RobolectricTestRunner::class)
class ExploreSearchTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        SimulDataPrefs.remove()
    }

    @After
    fun close() = server.close()

    private fun app() = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a fresh activity, which lets the history test see what SimulDataPrefs holds
     * rather than what one instance remembers.
     */
    private fun searchBox() = Robolectric.buildActivity(ExploreSearchActivity::class.java,
        Intent(app(), ExploreSearchActivity::class.java)).setup().get()

    /**
     * Returns the intent that the search button started, or null when nothing was launched, as
     * happens with an empty keyword; reading it also consumes it.
     */
    private fun search(box: ExploreSearchActivity, keyword: String): Intent? {
        box.findViewById<EditText>(R.id.search_edit).setText(keyword)
        box.findViewById<View>(R.id.search_button).performClick()
        return shadowOf(box).nextStartedActivity
    }

    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Lays out the fragment's own recycler_view so its first row binds; requireView throws if the
     * fragment has no view yet.
     */
    private fun firstRow(fragment: Fragment): View? {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(0)?.itemView
    }

    /**
     * Reads the history chips in on-screen order, casting each child of the TagFlowLayout to
     * TextView.
     */
    private fun history(box: Activity) = box.findViewById<TagFlowLayout>(R.id.history_list).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun aKeywordIsSearchedInEveryTabAndAResultOpensItsPage() {
        // The keys match the endpoint suffixes and, in insertion order, the result tabs: activity,
        // artist, user, venue, brand.
        val items = mapOf(
            "activity" to """{"hitInstance":{"activity":{"id":"a1","name":"春日音乐节"}}}""",
            "artist" to """{"artist":{"id":"ar1","name":"新裤子"}}""",
            "user" to """{"user":{"id":"u1","type":0,"nickname":"小新"},"view":{"msg":"最近想去"}}""",
            "venue" to """{"venue":{"id":"v1","name":"新山场地"}}""",
            "brand" to """{"brand":{"id":"b1","name":"新乐厂牌"}}""")
        items.forEach { (kind, item) -> server.put("POST", "simulv2/search/$kind", """{"pageInfo":{"hasNextPage":0},"items":[$item]}""") }

        val intent = search(searchBox(), "新")!!
        assertEquals("新", intent.getStringExtra("keyword"))
        val results = Robolectric.buildActivity(DiscoverySearchResultActivity::class.java, intent).setup().get()
        val tabs = results.supportFragmentManager.fragments
        // Every tab having a first row means all five requests were answered and bound.
        waitFor { tabs.all { firstRow(it) != null } }

        items.keys.forEach { kind ->
            val body = server.requests("POST", "simulv2/search/$kind").single().body.readUtf8()
            assertTrue(body, body.contains("\"keyword\":\"新\""))
        }
        assertEquals("新裤子", firstRow(tabs[1])!!.findViewById<TextView>(R.id.artist_name).text)
        assertEquals("新山场地", firstRow(tabs[3])!!.findViewById<TextView>(R.id.venue_name).text)
        val pages = listOf(ActivityDetailActivity::class.java, ArtistProfileActivity::class.java,
            UserProfileActivity::class.java, VenueProfileActivity::class.java, BrandProfileActivity::class.java)
        // tabs[i] is paired with pages[i], so the fragment order must stay activity, artist, user,
        // venue, brand.
        tabs.forEachIndexed { i, tab ->
            firstRow(tab)!!.performClick()
            assertEquals(pages[i].name, shadowOf(results).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theHistoryKeepsNewestFirstOnceEachAndAnEmptyKeywordIsRefused() {
        val box = searchBox()
        // An empty keyword launches nothing and shows the prompt toast, and with nothing stored
        // the history stays hidden.
        assertNull(search(box, ""))
        assertTrue(ShadowToast.showedToast("请输入搜索关键词"))
        assertEquals(View.GONE, box.findViewById<View>(R.id.history_layout).visibility)

        // Searching a, then b, then a again moves a to the front instead of listing it twice.
        search(box, "a"); search(box, "b")
        val results = Robolectric.buildActivity(DiscoverySearchResultActivity::class.java, search(box, "a")).setup().get()
        // A new query typed in the result screen goes into the same history.
        val menu = MenuBuilder(results).also { results.onCreateOptionsMenu(it) }
        (menu.findItem(R.id.action_search).actionView as SearchView).setQuery("c", true)
        // The keyword c from the result screen goes first, giving c, a, b; a fresh box is built so
        // the list is reloaded from SimulDataPrefs.
        assertEquals(listOf("c", "a", "b"), history(searchBox()))

        box.findViewById<View>(R.id.clear_history).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the confirm button posted before the hidden list and the emptied
        // stored history are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, box.findViewById<View>(R.id.history_list).visibility)
        assertEquals(emptyList<String>(), SimulDataPrefs.getSearchHistory())
    }

    @Test
    fun theActivityTabFiltersByStateAndShowsWhenNothingIsFound() {
        // An empty items list must make the activity tab show empty_tips.
        server.put("POST", "simulv2/search/activity", """{"pageInfo":{"hasNextPage":0},"items":[]}""")
        val intent = Intent(app(), DiscoverySearchResultActivity::class.java).putExtra("keyword", "新")
        val results = Robolectric.buildActivity(DiscoverySearchResultActivity::class.java, intent).setup().get()
        val tab = results.supportFragmentManager.fragments[0].requireView()
        waitFor { tab.findViewById<View>(R.id.empty_tips).visibility == View.VISIBLE }

        tab.findViewById<View>(R.id.activity_state_text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The state picker is a child fragment of the activity tab, tagged activity_state, and
        // exists only after the looper is idled.
        val filter = results.supportFragmentManager.fragments[0].childFragmentManager.findFragmentByTag("activity_state")!!
        filter.requireView().findViewById<View>(R.id.on_going_radio).performClick()
        waitFor { server.requests("POST", "simulv2/search/activity").size == 2 }
        val body = server.requests("POST", "simulv2/search/activity")[1].body.readUtf8()
        // The second request keeps the keyword and adds status OnGoing, and the label then reads
        // 进行中.
        assertTrue(body, body.contains("\"status\":\"OnGoing\"") && body.contains("\"keyword\":\"新\""))
        assertEquals("进行中", tab.findViewById<TextView>(R.id.activity_state_text).text)
    }
}
