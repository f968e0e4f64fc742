/*
 * Drives the artist browse screen and the artist search screen under Robolectric. Before opening a
 * screen, each test loads the local server with canned answers for each method and route. Screens
 * fetch asynchronously, so the tests poll with waitFor until rows appear. They then lay out the
 * list by hand through names or firstRow to read the bound rows, and check both what was drawn and
 * the requests the server recorded. Clicks are checked through the next intent the activity
 * started, without opening the target screen.
 */
package com.fenlatro.simul.view.artist

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Browse artists by tag (the explore tab's 更多 artists) and search them. */
@RunWith(RobolectricTestRunner::class)
class ArtistListTest {

    /**
     * A new server is built for each test instance, so every test gets fresh routes and an empty
     * request log; close releases it after each test.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        // Registers Picasso's content provider before any screen opens, so the rows' image loading
        // can initialise.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Advances the main looper 50 ms at a time, with a short real sleep so answers from network
     * threads can land, until check holds or 5 seconds pass; it returns quietly on timeout, so the
     * next assertion is what reports a stall.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * RecyclerView binds no holders in Robolectric until it is measured and laid out; the 1000 by
     * 2000 box must hold every row, since any position left unbound makes the !! throw.
     */
    private fun names(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.artist_name).text.toString()
        }
    }

    /**
     * Does no layout of its own, so it relies on names or an earlier layout having bound position
     * 0.
     */
    private fun firstRow(activity: Activity) =
        activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun artistsAreFilteredByTheTagTabAndOpenTheirPage() {
        val rock = """{"id":"t1","name":"摇滚"}"""
        val folk = """{"id":"t2","name":"民谣"}"""
        val jazz = """{"id":"t3","name":"爵士"}"""
        // Three tags give three tabs; the two artists each carry one of the first two tags, so no
        // artist has the third tag.
        server.put("GET", "simulv2/tag/all", "[$rock,$folk,$jazz]")
        server.put("GET", "simulv2/artist/hot", """{"pageInfo":{"size":2},"items":[
            {"artist":{"id":"ar1","name":"新裤子"},"tags":[$rock]},{"artist":{"id":"ar2","name":"陈粒"},"tags":[$folk]}]}""")

        val list = Robolectric.buildActivity(ArtistListActivity::class.java).setup().get()
        waitFor { list.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
        // The tag list must be fetched exactly once, with includeUserTag=1.
        assertEquals("1", server.requests("GET", "simulv2/tag/all").single().requestUrl!!.queryParameter("includeUserTag"))
        val tabs = list.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(3, tabs.tabCount)
        // Before any tab is picked by hand, the list shows both artists, not just those with the
        // first tag.
        assertEquals(listOf("新裤子", "陈粒"), names(list))

        // Selecting the second tag keeps only the artist tagged with it, and that row's click
        // passes its id, ar2, as the id extra.
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("陈粒"), names(list))
        firstRow(list).performClick()
        assertEquals("ar2", shadowOf(list).nextStartedActivity.getStringExtra("id"))
        // No artist carries the third tag, so the filtered list is empty and empty_tips shows.
        tabs.getTabAt(2)!!.select()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_tips).visibility)

        list.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.action_search, 0)
        assertEquals(ArtistSearchActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSearchShowsTheArtistsFoundAndAFailureIsToldTheUser() {
        // hasNextPage 0 marks a single page, and that page holds one artist.
        server.put("POST", "simulv2/search/artist", """{"pageInfo":{"hasNextPage":0},"items":[{"artist":{"id":"ar1","name":"新裤子"}}]}""")
        val search = Robolectric.buildActivity(ArtistSearchActivity::class.java).setup().get()
        val box = search.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.action_search).actionView as SearchView
        // Passing true submits the query, which is what sends the POST; the keyword travels in the
        // JSON body, not the URL.
        box.setQuery("新", true)
        waitFor { search.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
        assertTrue(server.requests("POST", "simulv2/search/artist").single().body.readUtf8().contains("\"keyword\":\"新\""))
        assertEquals(listOf("新裤子"), names(search))
        firstRow(search).performClick()
        assertEquals(ArtistProfileActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)

        // A later put on the same route replaces the earlier answer, so the second query gets a
        // 500, and the toast must show that answer's body text.
        server.put("POST", "simulv2/search/artist", 500, "搜索失败", null)
        box.setQuery("旧", true)
        waitFor { ShadowToast.showedToast("搜索失败") }
        assertTrue(ShadowToast.showedToast("搜索失败"))
    }
}
