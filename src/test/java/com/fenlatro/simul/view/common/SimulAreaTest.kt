/*
 * Checks the area screen for an artist, venue or brand, reached either from a BAREA ad link or
 * from an intent with an entity id and numeric type. The screen first loads the entity, which
 * yields a user id. It then loads gravity and the supporter ranking for that user, and for an
 * artist also the support rules. It then sets a tip from where the signed-in user u9 stands
 * against the ranking. Supporting opens a sheet whose follow option posts a follow and flips its
 * label.
 */
package com.fenlatro.simul.view.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.share.dialog.ContributeDialogFragment
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.ad.AdActivity
import com.fenlatro.simul.view.main.MainActivity
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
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

/** A BAREA link (here the boot ad's) opens an artist's area; the ranking, the gap to it, and supporting by a follow. */
@RunWith(RobolectricTestRunner::class)
class SimulAreaTest {

    /**
     * Created per test instance; the app's calls go here.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // The signed-in user u9 supplies the name shown on the area and the id compared against
        // the ranking.
        LoginAccountPrefs.put("user_info", """{"id":"u9","nickname":"小明","avatarUrl":"https://img.example/area-me.jpg","tags":"摇滚"}""")
        LoginAccountPrefs.put("current_login", "u9")
    }

    @After
    fun close() {
        // Clears the stored login so it does not carry into other tests.
        LoginAccountPrefs.remove()
        server.close()
    }

    /**
     * Polls the condition, advancing the main looper by 50 ms and sleeping 5 ms per pass, and
     * fails with "waited for …" after 8 s of real time.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun theAdOpensTheArtistsAreaWhereTheUserSupportsItByFollowing() {
        // One banner whose navigation is a BAREA link to entity ar1 of type 1.
        server.put("POST", "adapi/banner/list", """{"pageInfo":{"size":1},"items":[{"banner":{"id":"b1","adUrl":"https://img.example/area-ad.jpg"},
            "navigation":{"toPage":"BAREA","extra":{"user":{"entityId":"ar1","type":1}}}}]}""")
        // The artist answer links ar1 to user u1, and the later gravity and rules calls are made
        // for u1.
        server.put("GET", "simulv2/artist", """{"artist":{"id":"ar1","name":"新裤子","userId":"u1"},"user":{"id":"u1","entityId":"ar1","type":1}}""")
        // Gravity 300 from 2 supporters; only one supporter, with 120, is listed, and u9 is not on
        // the list.
        server.put("GET", "simulv2/grow/gravity", """{"gravity":{"gravityVal":300,"contributeCount":2},"barea":{"title":"新裤子专区","introduction":"乐迷的地盘"},
            "contributeUsers":[{"user":{"user":{"id":"u5","nickname":"阿强"}},"contribute":{"contributeVal":120,"honorLevel":1}}]}""")
        // followStatus 0 makes the follow option read "去关注"; contributeVal 20 is the user's
        // contribution so far.
        server.put("GET", "simulv2/grow/rules/support", """{"rl":{"followStatus":0},"contribute":{"contributeVal":20},
            "contributeConfigs":[{"type":"Follow","name":"关注TA","val":10}]}""")
        // The follow answer returns followStatus 1, which turns the option into "已关注".
        server.put("POST", "simulv2/follow/user", """{"followStatus":1}""")

        val ad = Robolectric.buildActivity(AdActivity::class.java).setup().get()
        val adImages = listOf(ad.findViewById<ImageView>(R.id.ad_image), ad.findViewById<ImageView>(R.id.full_image))
        // The ad can appear in either image view; the waiting ends when one is visible and
        // clickable.
        until("the ad") { adImages.any { it.visibility == View.VISIBLE && it.hasOnClickListeners() } }
        adImages.first { it.visibility == View.VISIBLE && it.hasOnClickListeners() }.performClick()
        // A tap starts two activities; they are compared as a set so their order does not matter.
        val started = listOf(shadowOf(ad).nextStartedActivity, shadowOf(ad).nextStartedActivity)
        assertEquals(setOf(MainActivity::class.java.name, SimulAreaActivity::class.java.name), started.map { it.component!!.className }.toSet())
        val toArea = started.first { it.component!!.className == SimulAreaActivity::class.java.name }

        val controller = Robolectric.buildActivity(SimulAreaActivity::class.java, toArea).setup()
        val area = controller.get()
        val tips = area.findViewById<TextView>(R.id.tips_text)
        // The user is off the list: the 100 equals 120, the only listed supporter's value, minus
        // the user's 20.
        until("the gap to the ranking") { tips.text.toString() == "没进前20？距离上榜仅需100引力值" }
        assertEquals("ar1", server.requests("GET", "simulv2/artist").single().requestUrl!!.queryParameter("id"))
        assertEquals("u1", server.requests("GET", "simulv2/grow/gravity").single().requestUrl!!.queryParameter("userId"))
        // The support rules are queried for the area's user, u1.
        assertEquals("u1", server.requests("GET", "simulv2/grow/rules/support").single().requestUrl!!.queryParameter("targetUserid"))
        assertEquals("新裤子专区", area.findViewById<TextView>(R.id.title_text).text.toString())
        // Built from contributeCount 2 and gravityVal 300.
        assertEquals("2人支持    ｜  引力值 300", area.findViewById<TextView>(R.id.st_text).text.toString())
        assertEquals("小明", area.findViewById<TextView>(R.id.name_text).text.toString())
        // No rank number is shown because u9 is not on the list.
        assertEquals(View.GONE, area.findViewById<View>(R.id.my_order_text).visibility)

        area.findViewById<View>(R.id.support_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The support button shows the sheet under the tag "support_dialog".
        val sheet = area.supportFragmentManager.findFragmentByTag("support_dialog") as ContributeDialogFragment
        val configs = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // One row for the single Follow config.
        until("the support ways") { configs.childCount == 1 }
        val follow = configs.getChildAt(0).findViewById<Button>(R.id.button)
        assertEquals("去关注", follow.text.toString())
        assertEquals("已贡献引力 20", sheet.requireView().findViewById<TextView>(R.id.gravity_val_text).text.toString())
        follow.performClick()
        // The label changes only after the follow post has been answered.
        until("the follow") { configs.getChildAt(0).findViewById<Button>(R.id.button).text.toString() == "已关注" }
        assertEquals("u1", JSONObject(server.requests("POST", "simulv2/follow/user").single().body.readUtf8()).getString("id"))
        controller.pause().stop().destroy()
    }

    /** The area as a BAREA link opens it: an entity's id and its type. */
    private fun area(entityId: String, type: Int) = Robolectric.buildActivity(SimulAreaActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SimulAreaActivity::class.java).putExtra("user_id", entityId).putExtra("user_type", type)).setup()

    @Test
    fun theRankTipsFollowTheUsersPlaceOnTheList() {
        server.put("GET", "simulv2/venue", """{"venue":{"id":"v1","name":"MAO"},"user":{"id":"u2"}}""")
        // u9 is second with 100 behind u5 with 120.
        server.put("GET", "simulv2/grow/gravity", """{"gravity":{"gravityVal":220,"contributeCount":2},"barea":{"title":"MAO专区"},"contributeUsers":[
            {"user":{"user":{"id":"u5"}},"contribute":{"contributeVal":120,"honorLevel":1}},{"user":{"user":{"id":"u9"}},"contribute":{"contributeVal":100,"honorLevel":1}}]}""")
        val second = area("v1", 2)
        val tips = second.get().findViewById<TextView>(R.id.tips_text)
        // The gap to the place above is 120 − 100 + 1 = 21.
        until("the rank") { tips.text.toString() == "前进一名还需21引力值" }
        assertEquals("NO.2", second.get().findViewById<TextView>(R.id.my_order_text).text.toString())
        assertEquals("v1", server.requests("GET", "simulv2/venue").single().requestUrl!!.queryParameter("id"))
        // This venue area makes no support rules request.
        assertTrue(server.requests("GET", "simulv2/grow/rules/support").isEmpty())
        second.pause().stop().destroy()

        server.put("GET", "simulv2/brand", """{"brand":{"id":"b1","name":"摩登天空"},"user":{"id":"u3"}}""")
        // Gravity 0 and no supporters give the empty-list tip.
        server.put("GET", "simulv2/grow/gravity", """{"gravity":{"gravityVal":0,"contributeCount":0},"barea":{"title":"摩登专区"},"contributeUsers":[]}""")
        val empty = area("b1", 3)
        val emptyTips = empty.get().findViewById<TextView>(R.id.tips_text)
        until("the empty list") { emptyTips.text.toString() == "这里空荡荡的" }
        // last() because the gravity endpoint was already called once in this test for the venue;
        // the brand's call uses its user u3.
        assertEquals("u3", server.requests("GET", "simulv2/grow/gravity").last().requestUrl!!.queryParameter("userId"))
        empty.pause().stop().destroy()

        // Type 4 matches none of the known types, so the screen toasts "用户类型错误".
        area("x1", 4).apply { assertEquals("用户类型错误", ShadowToast.getTextOfLatestToast()) }.pause().stop().destroy()
    }
}
