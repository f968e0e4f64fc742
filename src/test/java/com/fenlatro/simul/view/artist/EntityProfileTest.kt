/*
 * Opens the artist, venue and brand pages by id and checks that the drawn name and the follow
 * button match the server. Clicking follow posts the account's user id, and clicking again deletes
 * it by query. followAndUnfollow carries that shared sequence and expects the button to start on
 * 关注. The server log accumulates across the three pages, which is why the checks read the last
 * request. The second test covers a failed load showing the answer's text, and an artist with no
 * account refusing to unfollow.
 */
package com.fenlatro.simul.view.artist

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.brand.BrandProfileActivity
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

/** An artist, venue or brand page opened by id (as a search result opens it): the entity, follow and unfollow. */
@RunWith(RobolectricTestRunner::class)
class EntityProfileTest {

    /**
     * One server serves all pages opened in a test, so its request log grows across them.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        // Registers Picasso's provider so the profile images can load.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Steps the main looper until check holds or 5 seconds pass, and returns quietly either way.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Puts the entity id into the id extra, the only input these pages read here.
     */
    private fun <T : Activity> open(page: Class<T>, id: String): T =
        Robolectric.buildActivity(page, Intent(RuntimeEnvironment.getApplication(), page).putExtra("id", id)).setup().get()

    /**
     * Requires a page that shows no follow yet; a route is put just before each click, so each
     * click gets its own answer.
     */
    private fun followAndUnfollow(page: Activity, name: String, userId: String) {
        val button = page.findViewById<Button>(R.id.follow_button)
        // Waits on both the button label and the name, since the name shows that the entity answer
        // has been bound.
        waitFor { button.text == "关注" && page.findViewById<TextView>(R.id.name_text).text.toString() == name }
        assertEquals(name, page.findViewById<TextView>(R.id.name_text).text)
        server.put("POST", "simulv2/follow/user", """{"followStatus":1}""")
        button.performClick()
        waitFor { button.text == "已关注" }
        // The follow carries the user id in the POST body, while the unfollow below carries it as
        // the id query parameter.
        assertTrue(server.requests("POST", "simulv2/follow/user").last().body.readUtf8().contains(userId))
        server.put("DELETE", "simulv2/follow/user", """{"followStatus":0}""")
        button.performClick()
        waitFor { button.text == "关注" }
        assertEquals(userId, server.requests("DELETE", "simulv2/follow/user").last().requestUrl!!.queryParameter("id"))
    }

    @Test
    fun eachPageShowsItsEntityAndFollowsAndUnfollowsItsAccount() {
        // Each entity keeps its account id in a different place: the artist and the brand on the
        // entity itself, the venue in a separate user object; only the artist answer carries a
        // follow state.
        server.put("GET", "simulv2/artist", """{"artist":{"id":"ar1","name":"新裤子","userId":"u1"},"rl":{"followStatus":0}}""")
        server.put("GET", "simulv2/venue", """{"venue":{"id":"v1","name":"MAO Livehouse"},"user":{"id":"u2"}}""")
        server.put("GET", "simulv2/brand", """{"brand":{"id":"b1","name":"摩登天空","userId":"u3"}}""")

        followAndUnfollow(open(ArtistProfileActivity::class.java, "ar1"), "新裤子", "u1")
        // The artist is fetched by its own id, ar1, not by its account id.
        assertEquals("ar1", server.requests("GET", "simulv2/artist").single().requestUrl!!.queryParameter("id"))
        followAndUnfollow(open(VenueProfileActivity::class.java, "v1"), "MAO Livehouse", "u2")
        followAndUnfollow(open(BrandProfileActivity::class.java, "b1"), "摩登天空", "u3")
    }

    @Test
    fun aFailedLoadIsToldAndAnEntityWithoutAccountSendsNoFollow() {
        // A 500 on the venue route, and the toast must show the answer's body text.
        server.put("GET", "simulv2/venue", 500, "场地不存在", null)
        open(VenueProfileActivity::class.java, "v0")
        waitFor { ShadowToast.showedToast("场地不存在") }
        assertTrue(ShadowToast.showedToast("场地不存在"))

        // No userId but followStatus 1, so the button starts on 已关注 and a click has no account to
        // unfollow.
        server.put("GET", "simulv2/artist", """{"artist":{"id":"ar2","name":"无账号"},"rl":{"followStatus":1}}""")
        val page = open(ArtistProfileActivity::class.java, "ar2")
        val button = page.findViewById<Button>(R.id.follow_button)
        waitFor { button.text == "已关注" }
        button.performClick()
        // Checked without waiting: the refusal toast comes straight from the click, and no DELETE
        // goes out.
        assertTrue(ShadowToast.showedToast("艺术家ID不存在，请检查"))
        assertEquals(0, server.requests("DELETE", "simulv2/follow/user").size)
    }
}
