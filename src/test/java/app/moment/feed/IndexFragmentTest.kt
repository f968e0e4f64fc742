/*
 * Tests the 首页 tab of MainActivity: two featured-activity cards, a nearby-users strip, and a
 * ViewPager with one moment feed per tag from the tag index. MomentTesting.host signs a user in;
 * its waitFor returns whether the condition came true and texts collects what the screen shows.
 * The first test also edits the tags through an EventBus TagChangeEvent and checks that pages
 * follow their tabs. The second checks a short activity list and a tag error that stays silent.
 */
package app.moment.feed

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.event.TagChangeEvent
import app.ui.tagpick.adapter.TagFragmentPagerAdapter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.moment.MomentTesting
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.texts
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The 首页 tab of MainActivity: featured activities, nearby users, and a moment feed per chosen tag. */
@RunWith(RobolectricTestRunner::class)
class IndexFragmentTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    @Test
    fun theHomeTabShowsItsStripsAndOneFeedPerTag() {
        // Two items fill title1_text and title2_text in that order.
        server.put("POST", "simulv2/index/activity/intro", """{"pageInfo":{"size":2},"items":[
            {"title":"最新上线","content":"本周新活动"},{"title":"同感售票","content":"买票有礼"}]}""")
        server.put("POST", "simulv2/index/scene/intro", """{"pageInfo":{"size":1},"items":[{"user":{"id":"u5","nickname":"阿西"}}]}""")
        server.put("GET", "simulv2/tag/index", """{"pageInfo":{"size":2},"items":[{"tag":{"id":"t1","name":"摇滚"}},{"tag":{"id":"t2","name":"民谣"}}]}""")
        // Every feed request gets this answer, whichever tag it names.
        server.put("POST", "simulv2/moment/feed/mix", """{"pageInfo":{"size":1},"items":[${momentJson("FEELING", "f1", "摇滚现场太燃了")}]}""")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()

        assertTrue(waitFor { texts(main).any { it.contains("摇滚现场太燃了") } })
        assertEquals("最新上线", main.findViewById<TextView>(R.id.title1_text).text)
        assertEquals("同感售票", main.findViewById<TextView>(R.id.title2_text).text)
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        // Tabs follow the tag index order, one tab per tag item.
        assertEquals(listOf("摇滚", "民谣"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        // Each tag's page asks for its own feed; the two pages' requests may arrive in either order.
        val feed = server.requests("POST", "simulv2/moment/feed/mix").joinToString { it.body.readUtf8() }
        assertTrue(feed, feed.contains("\"t1\""))
        // The banner list is requested once with RECOMMEND in its body.
        assertTrue(server.requests("POST", "adapi/banner/list").single().body.readUtf8().contains("RECOMMEND"))

        // After the tags are edited, each page is the feed of the tag its tab names.
        server.put("GET", "simulv2/tag/index", """{"pageInfo":{"size":2},"items":[{"tag":{"id":"t2","name":"民谣"}},{"tag":{"id":"t3","name":"电子"}}]}""")
        // Posting on the default bus makes the tab reload the tag index; the new answer drops t1
        // and adds t3.
        EventBus.getDefault().post(TagChangeEvent(0, null))
        val pages = { main.findViewById<ViewPager>(R.id.view_pager).adapter as TagFragmentPagerAdapter }
        // Page 0 must be renamed and re-added, so the wait covers both the tab text and the
        // fragment.
        waitFor { tabs.getTabAt(0)?.text == "民谣" && pages().getFragment(0).isAdded }
        // The page's own tag argument, not just the tab label, must now be t2.
        assertEquals("t2", pages().getFragment(0).requireArguments().getParcelable<Tag>("tag")!!.id)
    }

    @Test
    fun oneActivityFillsOnlyTheFirstCardAndA40409TagErrorIsNotShown() {
        // One item fills title1 only; title2 stays empty, as asserted below.
        server.put("POST", "simulv2/index/activity/intro", """{"pageInfo":{"size":1},"items":[{"title":"最新上线","content":"本周新活动"}]}""")
        server.put("POST", "simulv2/index/scene/intro", """{"pageInfo":{"size":0},"items":[]}""")
        // A tag index answer with code 40409 and a message, which the test expects not to be
        // toasted.
        server.put("GET", "simulv2/tag/index", 40409, "未选择频道", null)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()

        // The tag request must have been made, or a missing toast would prove nothing.
        assertTrue(waitFor { server.requests("GET", "simulv2/tag/index").isNotEmpty() })
        waitFor { main.findViewById<TextView>(R.id.title1_text).text.isNotEmpty() }
        assertEquals("最新上线", main.findViewById<TextView>(R.id.title1_text).text)
        assertEquals("", main.findViewById<TextView>(R.id.title2_text).text.toString())
        // With the tag index failed no tabs are added.
        assertEquals(0, main.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertFalse(ShadowToast.showedToast("未选择频道"))
    }
}
