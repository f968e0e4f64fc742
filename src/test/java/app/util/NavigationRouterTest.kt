/*
 * Starts MainActivity with a Navigation, parsed by fastjson, in its navigation extra, and reads
 * the first activity it starts. A table of cases maps each toPage to the screen it must open and
 * checks that the id m1 travels in some extra. Every MainActivity built is kept and torn down in
 * close. A signed-in user and an empty home tab are set up before each test; one test signs out
 * first to reach SignInActivity.
 */
package app.util

import android.content.Intent
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.artist.ArtistProfileActivity
import com.fenlatro.simul.view.brand.BrandProfileActivity
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.common.BannerH5Activity
import com.fenlatro.simul.view.common.SimulAreaActivity
import com.fenlatro.simul.view.coupon.CouponsActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.moment.HashTagMomentActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.fenlatro.simul.view.order.OrderListActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.signin.emptyHome
import com.fenlatro.simul.view.user.UserProfileActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import com.fenlatro.simul.view.wallet.WalletActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A notification's navigation followed from MainActivity's "navigation" extra to each target. */
@RunWith(RobolectricTestRunner::class)
class NavigationRouterTest {

    private val server = ApiStandIn().pointAppHere()

    /** A signed-in user; the 首页 tab loads as the main screen opens: empty answers, so no failure toast follows. */
    @Before
    fun emptyHome() {
        // The stored user has no type, so the user-type routing below comes from each navigation's
        // extra.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明"}""")
        LoginAccountPrefs.put("current_login", "u1")
        // Empty home answers keep the 首页 tab from toasting, so toast checks see only the
        // navigation's own toast.
        server.emptyHome()
    }

    /**
     * Filled by follow; close walks it to take each main screen through pause, stop and destroy.
     */
    private val started = ArrayList<org.robolectric.android.controller.ActivityController<MainActivity>>()

    @After
    fun close() {
        // Each main screen and its tabs listen on EventBus: left alive they would answer later tests' events.
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /** Starts the main screen with the navigation (JSON) and returns what it opened. */
    private fun follow(json: String): Intent? {
        val navigation = JSON.parseObject(json, Navigation::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("navigation", navigation)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started.add(it) }.get()
        // Only the first started activity is returned, or null when the navigation started
        // nothing.
        return shadowOf(main).nextStartedActivity
    }

    /**
     * All extra values of the intent, or an empty list when it has no extras.
     */
    private fun values(intent: Intent) = intent.extras?.keySet()?.map { intent.extras!!.get(it) }.orEmpty()

    @Test
    fun eachTargetOpensItsScreenWithTheIdItCarries() {
        // Each pair is a navigation and the screen it must open. The id m1 sits in contentId, in
        // an extra object, or at the end of siteUrl.
        val cases = listOf(
            """{"toPage":"FEELING","contentId":"m1","contentType":"FEELING"}""" to MomentDetailActivity::class.java,
            """{"toPage":"post","contentId":"m1","contentType":"POST"}""" to MomentDetailActivity::class.java,
            """{"toPage":"COMMENT","extra":{"comment":{"contentId":"m1","contentType":"POST"}}}""" to MomentDetailActivity::class.java,
            """{"toPage":"HASHTAG","extra":{"hashtag":{"name":"夏日"}}}""" to HashTagMomentActivity::class.java,
            """{"toPage":"PRIVATECHAT","contentId":"m1"}""" to ChatActivity::class.java,
            """{"toPage":"GROUPCHAT","contentId":"m1"}""" to ChatActivity::class.java,
            """{"toPage":"H5","siteUrl":"https://h5.example/m1"}""" to BannerH5Activity::class.java,
            """{"toPage":"USER","contentId":"m1"}""" to UserProfileActivity::class.java,
            """{"toPage":"USER","contentId":"u","extra":{"user":{"type":1,"entityId":"m1"}}}""" to ArtistProfileActivity::class.java,
            """{"toPage":"ACTIVITY","contentId":"m1"}""" to ActivityDetailActivity::class.java,
            """{"toPage":"SCENE","contentId":"m1"}""" to ActivityDetailActivity::class.java,
            """{"toPage":"ORDER"}""" to OrderListActivity::class.java,
            """{"toPage":"WALLET"}""" to WalletActivity::class.java,
            """{"toPage":"COUPON"}""" to CouponsActivity::class.java,
            """{"toPage":"ARTIST","contentId":"m1"}""" to ArtistProfileActivity::class.java,
            """{"toPage":"BRAND","extra":{"brand":{"id":"m1"}}}""" to BrandProfileActivity::class.java,
            """{"toPage":"VENUE","contentId":"m1"}""" to VenueProfileActivity::class.java,
            """{"toPage":"UPLOADPOST","contentId":"m1"}""" to PublishPostActivity::class.java,
            """{"toPage":"UPLOADFEELING","contentId":"m1"}""" to PublishFeelingActivity::class.java,
            """{"toPage":"CHATLIST","contentId":"m1"}""" to MainActivity::class.java,
            """{"toPage":"BAREA","extra":{"user":{"type":2,"entityId":"m1"}}}""" to SimulAreaActivity::class.java
        )
        // Each case builds its own MainActivity, so one case's started queue never feeds the next.
        for ((json, screen) in cases) {
            val opened = follow(json)
            assertEquals(json, screen.name, opened?.component?.className)
            // These cases carry no m1: HASHTAG carries a name, and ORDER, WALLET and COUPON carry
            // no id.
            if (!json.contains("HASHTAG") && !json.contains("ORDER") && !json.contains("WALLET") && !json.contains("COUPON")) {
                // Passes if m1 is a plain extra or if a passed-on Navigation's siteUrl ends in m1,
                // as in the H5 case.
                assertTrue(json, values(opened!!).any { it == "m1" || (it is Navigation && it.siteUrl!!.endsWith("m1")) })
            }
        }
        // SCENE opens ActivityDetailActivity with feeling_id set to TAB.
        assertEquals("TAB", follow("""{"toPage":"SCENE","contentId":"m1"}""")!!.getStringExtra("feeling_id"))
        // COMMENT opens the moment with the comment flag true.
        assertEquals(true, follow("""{"toPage":"COMMENT","extra":{"comment":{"contentId":"m1"}}}""")!!.getBooleanExtra("comment", false))
    }

    @Test
    fun signedOutAPageOfTheSignedInUserAsksForSignInFirst() {
        // Removes both login keys, leaving no signed-in user.
        LoginAccountPrefs.remove("current_login", "user_info")
        // With no one signed in, BAREA opens SignInActivity instead of SimulAreaActivity.
        assertEquals(SignInActivity::class.java.name, follow("""{"toPage":"BAREA","extra":{"user":{"type":2,"entityId":"m1"}}}""")?.component?.className)
    }

    @Test
    fun aToastOrAnUnknownTargetOnlyTellsTheUser() {
        // TOAST starts nothing and only shows its message.
        assertNull(follow("""{"toPage":"TOAST","extra":{"toast":{"msg":"活动已更新"}}}"""))
        assertEquals("活动已更新", ShadowToast.getTextOfLatestToast())
        assertNull(follow("""{"toPage":"LIVESTREAM"}"""))
        // An unknown toPage starts nothing and its name appears in the toast.
        assertEquals("不支持的消息类型LIVESTREAM，请升级最新版本查看", ShadowToast.getTextOfLatestToast())
    }
}
