/*
 * Opens a brand's page and its two full-list screens, partners and signed members, against canned
 * server answers, and follows each row to the artist screen it opens. The brand page draws both of
 * its rows from the single brand answer. Each full list instead posts its own paged request keyed
 * by brand id. The second test checks that reaching a list's end posts again, carrying the
 * next-page value from the first answer. firstRow doubles as a readiness check for waitFor,
 * returning null until a row is bound.
 */
package com.fenlatro.simul.view.artist

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.brand.BrandPartnersActivity
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.brand.BrandSignsActivity
import com.fenlatro.simul.view.signin.scrollToEnd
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

/** A brand's partners and signed members: the two rows on its page and their full lists. */
@RunWith(RobolectricTestRunner::class)
class BrandMembersTest {

    /**
     * A new server is built for each test, so request counts and single() checks see only this
     * test's calls.
     */
    private val server = ApiStandIn().pointAppHere()
    /**
     * Each member nests an artist and an account; the account's entityId points back at the artist
     * id, and row clicks are expected to pass the artist id.
     */
    private val partner = """{"type":"ARTIST","artist":{"artist":{"id":"ar1","name":"新裤子"}},"user":{"user":{"id":"u1","entityId":"ar1"}}}"""
    private val sign = """{"type":"ARTIST","artist":{"artist":{"id":"ar2","name":"陈粒"}},"user":{"user":{"id":"u2","entityId":"ar2"}}}"""

    @Before
    fun setUp() {
        // Registers Picasso's provider so the member rows can load their images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Polls check while stepping the main looper, for at most 5 seconds, without failing on
     * timeout.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Returns null when the section, its list or a bound first row is missing, which lets waitFor
     * poll before the screen has content; the layout call is what makes holders exist.
     */
    private fun firstRow(root: View?): View? {
        val list = root?.findViewById<RecyclerView>(R.id.recycler_view) ?: return null
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(0)?.itemView
    }

    /**
     * Builds the screen through its whole lifecycle to resumed, using the given intent for its
     * extras.
     */
    private fun <T : Activity> open(page: Class<T>, intent: Intent): T = Robolectric.buildActivity(page, intent).setup().get()

    @Test
    fun theBrandPageShowsPartnersAndMembersAndTheirFullLists() {
        // The brand answer already embeds one partner and one sign, so the page can draw its rows
        // without any list request.
        server.put("GET", "simulv2/brand", """{"brand":{"id":"b1","name":"摩登天空","userId":"u3"},"partners":[$partner],"signs":[$sign]}""")
        server.put("POST", "simulv2/partner/brand/partner", """{"pageInfo":{"hasNextPage":0},"items":[$partner]}""")
        server.put("POST", "simulv2/partner/brand/sign", """{"pageInfo":{"hasNextPage":0},"items":[$sign]}""")
        val brand = open(BrandProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BrandProfileActivity::class.java).putExtra("id", "b1"))
        // These lambdas find the sections again on each poll, instead of holding views found
        // before the answer arrived.
        val partners = { brand.findViewById<View>(R.id.partners_layout) }
        val signs = { brand.findViewById<View>(R.id.signs_layout) }
        waitFor { firstRow(partners()) != null && firstRow(signs()) != null }

        assertEquals("新裤子", firstRow(partners())!!.findViewById<TextView>(R.id.name_text).text)
        assertEquals("陈粒", firstRow(signs())!!.findViewById<TextView>(R.id.name_text).text)
        // The partner row starts its screen with the artist id, ar1.
        firstRow(partners())!!.performClick()
        assertEquals("ar1", shadowOf(brand).nextStartedActivity.getStringExtra("id"))

        // Each section's more link passes the brand id as brand_id, and the screen it starts is
        // then opened by hand with that same intent.
        for ((section, path) in listOf(partners to "partner", signs to "sign")) {
            section().findViewById<View>(R.id.more).performClick()
            val more = shadowOf(brand).nextStartedActivity
            assertEquals("b1", more.getStringExtra("brand_id"))
            val page = if (path == "partner") open(BrandPartnersActivity::class.java, more) else open(BrandSignsActivity::class.java, more)
            val root = { page.findViewById<View>(R.id.layoutContainer) }
            waitFor { firstRow(root()) != null }
            // single() also proves the brand page itself never called the full-list route, so only
            // the full-list screen did.
            assertTrue(server.requests("POST", "simulv2/partner/brand/$path").single().body.readUtf8().contains("b1"))
            firstRow(root())!!.performClick()
            assertEquals(ArtistProfileActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theFullListsAskForTheNextPageAtTheirEnd() {
        // hasNextPage 1 with a nextPageVal invites a second request, and each route keeps giving
        // the same page.
        server.put("POST", "simulv2/partner/brand/partner", """{"pageInfo":{"hasNextPage":1,"nextPageVal":"p2"},"items":[$partner]}""")
        server.put("POST", "simulv2/partner/brand/sign", """{"pageInfo":{"hasNextPage":1,"nextPageVal":"s2"},"items":[$sign]}""")
        for ((page, path) in listOf(BrandPartnersActivity::class.java to "partner", BrandSignsActivity::class.java to "sign")) {
            val screen = open(page, Intent(RuntimeEnvironment.getApplication(), page).putExtra("brand_id", "b1"))
            val list = { screen.findViewById<View>(R.id.layoutContainer).findViewById<RecyclerView>(R.id.recycler_view) }
            // Waits for the first page before scrolling, since scrolling an empty list asks for
            // nothing.
            waitFor { firstRow(screen.findViewById(R.id.layoutContainer)) != null }
            scrollToEnd(list())
            // The second request must carry the nextPageVal from the first answer: p2 for
            // partners, s2 for signs.
            waitFor { server.requests("POST", "simulv2/partner/brand/$path").size == 2 }
            val next = server.requests("POST", "simulv2/partner/brand/$path")
            assertEquals(2, next.size)
            assertTrue(next[1].body.readUtf8().contains(if (path == "partner") "p2" else "s2"))
        }
    }
}
