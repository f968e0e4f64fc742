/*
 * Opens MainActivity, taps the explore tab, and checks its three sections: recent activities,
 * tag-grouped artists and nearby venues. Each section is filled from its own simulv2/explore GET
 * endpoint. The tests wait until venue_layout turns visible, then read rows from each RecyclerView
 * and tap them, or the more links, to see which screen is launched. The second test gives the
 * first two endpoints 500 answers and checks that those sections stay GONE while venues still
 * load, with each failure message shown as a toast.
 */
package com.fenlatro.simul.view.main.explore

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistListActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.venue.VenueListActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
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

/** The 发现 tab of the main screen: recommended activities, artists by tag, nearby venues. */
@RunWith(RobolectricTestRunner::class)
class ExploreTabTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        SimulDataPrefs.remove()
    }

    @After
    fun close() = server.close()

    /**
     * Builds the main screen from a plain intent and switches to the explore tab, whose sections
     * are loaded and checked after the tap.
     */
    private fun openExploreTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        main.findViewById<View>(R.id.explore_tab).performClick()
        return main
    }

    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Lays the list out at 2000x2000 so rows bind. The !! fails with a NullPointerException if the
     * position is still unbound, so this helper is called only after waitFor.
     */
    private fun row(main: MainActivity, list: Int, position: Int = 0): View {
        val recycler = main.findViewById<RecyclerView>(list)
        recycler.measure(0, 0); recycler.layout(0, 0, 2000, 2000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theTabShowsTheThreeSectionsAndOpensWhatIsTapped() {
        server.put("GET", "simulv2/explore/recentActivities", """[{"activity":{"id":"a1","name":"春日音乐节"},"followed":1}]""")
        server.put("GET", "simulv2/explore/tagWithArtists",
            """{"pageInfo":{"size":1},"items":[{"tag":{"id":"t1","name":"摇滚"},"artists":[{"artist":{"id":"ar1","name":"新裤子"}}]}]}""")
        server.put("GET", "simulv2/explore/venue", """[{"venue":{"id":"v1","name":"MAO Livehouse"},"distance":2.5,"recentWeeks":4,"recentActivityCount":3}]""")
        // The stored location is sent as query parameters, so latitude 39.9 arrives as the string
        // 39.9.
        SimulDataPrefs.put("located_latitude", 39.9)
        SimulDataPrefs.put("located_longitude", 116.4)

        val main = openExploreTab()
        // findViewById<View?> lets the check read null, instead of throwing, while the tab's
        // layout is not yet inflated.
        waitFor { main.findViewById<View?>(R.id.venue_layout)?.visibility == View.VISIBLE }

        assertEquals("春日音乐节", row(main, R.id.activity_recycler_view).findViewById<TextView>(R.id.activity_name_text).text)
        val tagRow = row(main, R.id.artist_recycler_view)
        assertEquals("摇滚", tagRow.findViewById<TextView>(R.id.artist_tag).text)
        val venueRow = row(main, R.id.venue_recycler_view)
        assertEquals("MAO Livehouse", venueRow.findViewById<TextView>(R.id.venue_name_text).text)
        assertEquals("2.5km • 最近4周有3场演出", venueRow.findViewById<TextView>(R.id.distance_text).text)
        val venueRequest = server.requests("GET", "simulv2/explore/venue").single().requestUrl!!
        assertEquals("39.9", venueRequest.queryParameter("latitude"))
        // The venue request asks for 20 items.
        assertEquals("20", venueRequest.queryParameter("size"))

        row(main, R.id.activity_recycler_view).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(ActivityDetailActivity::class.java.name, detail.component!!.className)
        // Each tag row holds a nested list of artists, which needs its own layout before its first
        // artist can be tapped.
        val artistRow = tagRow.findViewById<RecyclerView>(R.id.recycler_view)
        artistRow.measure(0, 0); artistRow.layout(0, 0, 2000, 2000)
        artistRow.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val artist = shadowOf(main).nextStartedActivity
        assertEquals(ArtistProfileActivity::class.java.name, artist.component!!.className)
        // The artist page receives the artist id under the extra key id.
        assertEquals("ar1", artist.getStringExtra("id"))
        venueRow.performClick()
        assertEquals(VenueProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Each pair maps a header view to the screen its click must start; nextStartedActivity
        // consumes one launch per pass.
        for ((id, screen) in listOf(R.id.search_bar to ExploreSearchActivity::class.java,
                R.id.more_activity to ExploreActivityActivity::class.java,
                R.id.more_artist to ArtistListActivity::class.java, R.id.more_venue to VenueListActivity::class.java)) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aFailedSectionStaysHiddenAndTheNextOnesStillLoad() {
        // A put with a status and message makes that endpoint fail, and the message becomes the
        // toast text.
        server.put("GET", "simulv2/explore/recentActivities", 500, "服务繁忙", null)
        server.put("GET", "simulv2/explore/tagWithArtists", 500, "艺术家出错", null)
        server.put("GET", "simulv2/explore/venue", """[{"venue":{"id":"v1","name":"MAO Livehouse"}}]""")

        val main = openExploreTab()
        // Venues turning visible shows that loading continued after both failures.
        waitFor { main.findViewById<View?>(R.id.venue_layout)?.visibility == View.VISIBLE }

        assertEquals(View.GONE, main.findViewById<View>(R.id.activity_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.artist_layout).visibility)
        assertTrue(ShadowToast.showedToast("服务繁忙") && ShadowToast.showedToast("艺术家出错"))
    }
}
