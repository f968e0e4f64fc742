/*
 * Shows the artist peek dialog fragment over a real MainActivity and checks it against canned
 * server answers. Opening the peek must only read the follow state. Following must flip the peek's
 * layout and then load the artist's recent events. The artist link must start a screen from the
 * host activity. Each step polls with waitFor because the fragment's requests are answered off the
 * main thread.
 */
package com.fenlatro.simul.view.artist

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.share.dialog.ArtistDetailFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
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
import java.util.concurrent.TimeUnit

/** The peek at an artist tagged in a moment (as the moment cards show it): its follow state, follow. */
@RunWith(RobolectricTestRunner::class)
class ArtistPeekTest {

    /**
     * A new server is built for each test; the routes put before a click decide what that click's
     * request gets.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        // Picasso's provider must be registered before the fragment binds its images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Steps the main looper in 50 ms slices until check holds or 5 seconds pass, and returns
     * silently on timeout.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun thePeekAsksTheFollowStateWithoutChangingItAndFollows() {
        server.put("GET", "simulv2/user/followStatus", """{"followStatus":0,"userId":"u1"}""")
        // The fragment needs a FragmentActivity host, and the intent started at the end is read
        // from this activity.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        val peek = ArtistDetailFragment.newInstance(ArtistProfile(artist = Artist(id = "ar1", name = "新裤子", userId = "u1")))
        peek.show(main.supportFragmentManager, "artist_detail")
        // followStatus 0 must surface as unfollowed_layout, and the wait ends as soon as that
        // layout is visible.
        waitFor { peek.view?.findViewById<View>(R.id.unfollowed_layout)?.visibility == View.VISIBLE }

        // The follow state is asked by the account's userId, u1, not by the artist id, and asking
        // sends no unfollow.
        assertEquals("u1", server.requests("GET", "simulv2/user/followStatus").single().requestUrl!!.queryParameter("userId"))
        assertEquals(0, server.requests("DELETE", "simulv2/follow/user").size)
        assertEquals("新裤子", peek.requireView().findViewById<TextView>(R.id.artist_name).text)

        // Both answers are put before the click because following leads straight on to the events
        // request.
        server.put("POST", "simulv2/follow/user", """{"followStatus":1,"userId":"u1"}""")
        server.put("POST", "simulv2/artist/recentActivities",
            """{"pageInfo":{"hasNextPage":0},"items":[{"activity":{"id":"act1","name":"新裤子巡演","beginTime":1767225600000,"endTime":1767232800000}}]}""")
        peek.requireView().findViewById<View>(R.id.follow_button).performClick()
        waitFor { peek.requireView().findViewById<View>(R.id.followed_layout).visibility == View.VISIBLE }
        assertEquals(1, server.requests("POST", "simulv2/follow/user").size)
        val events = peek.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Lays out the events list again on every call, since rows arrive after the follow and a
        // list that is not laid out binds no holders.
        val firstEvent = {
            events.measure(0, 0); events.layout(0, 0, 1000, 600)
            events.findViewHolderForAdapterPosition(0)?.itemView
        }
        waitFor { firstEvent() != null }
        assertEquals("新裤子巡演", firstEvent()!!.findViewById<TextView>(R.id.name).text.toString())
        // The events request names the artist by its id, ar1, in the POST body.
        assertTrue(server.requests("POST", "simulv2/artist/recentActivities").single().body.readUtf8().contains("ar1"))
        // The artist link goes by artist id, not by the account id used for following.
        peek.requireView().findViewById<View>(R.id.to_artist_detail).performClick()
        assertEquals("ar1", shadowOf(main).nextStartedActivity.getStringExtra("id"))
    }
}
