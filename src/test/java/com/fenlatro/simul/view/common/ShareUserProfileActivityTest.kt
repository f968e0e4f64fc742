/*
 * Checks the profile card screen, which is started with a UserProfile extra. The first test
 * answers three calls and checks that each carried the user's id. They are the recent content for
 * the card (scene USERCARD), the simulv2/g/param post and the user's activity list. It then checks
 * that the rendered card image appears and that sharing finishes the screen. The second test
 * covers a missing profile and a failed content call; in both, a share tap is refused with a
 * toast. Controllers are recorded in start and torn down in close before the server shuts.
 */
package com.fenlatro.simul.view.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserProfile
import com.fenlatro.simul.standin.ApiStandIn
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** A user's profile card, rendered from the server's card content and shared. */
@RunWith(RobolectricTestRunner::class)
class ShareUserProfileActivityTest {

    private val server = ApiStandIn().pointAppHere()
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明"}""")
    }

    @After
    fun close() {
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun until(what: String, condition: () -> Boolean) {
        // A 15 s ceiling, longer than the other screens, because rendering the card waits on
        // several calls and image loads.
        val deadline = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * A null profile leaves out the "user" extra entirely, which is how the missing-info case is
     * produced.
     */
    private fun start(profile: UserProfile?): ShareUserProfileActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShareUserProfileActivity::class.java)
        profile?.let { intent.putExtra("user", it) }
        val controller = Robolectric.buildActivity(ShareUserProfileActivity::class.java, intent)
        started.add(controller)
        return controller.setup().get()
    }

    /**
     * Only the id "u2" matters to the assertions below; every call must carry it.
     */
    private fun user() = User(null, "u2", "小红", "https://img.example/card-avatar.jpg", null, null, 2, "VIP", null, null,
        null, null, 2, 0, null, null, null, sign = "今晚去现场")

    @Test
    fun aUsersCardIsRenderedFromItsContentAndShared() {
        server.put("GET", "simulv2/personal/recentContent", """{"template":{"type":"livelifeEntryTemplate05"},
            "view":{"title":"上周的演出","content":"很好看","thumbnail":{"url":"https://img.example/card-cover.jpg"}}}""")
        server.put("POST", "simulv2/g/param", """{"g":"g123"}""")
        server.put("GET", "simulv2/user/expActivity", """{"activityCount":1,"expActivities":[{"coverUrl":"https://img.example/card-act.jpg"}]}""")
        // Sets up the card for user u2.
        val share = start(UserProfile(user(), st = St(simuledVal = 12), privilege = null, rl = null, view = null, ongoingActivity = null))

        // The card is ready once the share image has a drawable.
        until("the card") { share.findViewById<ImageView>(R.id.share_image).drawable != null }
        val content = server.requests("GET", "simulv2/personal/recentContent").single().requestUrl!!
        assertEquals("u2", content.queryParameter("userId"))
        // The content request asks for the card scene.
        assertEquals("USERCARD", content.queryParameter("scene"))
        val g = JSONObject(server.requests("POST", "simulv2/g/param").single().body.readUtf8())
        // The g/param body names the same user with type USER.
        assertEquals("u2", g.getString("id"))
        assertEquals("USER", g.getString("type"))
        assertEquals("u2", server.requests("GET", "simulv2/user/expActivity").single().requestUrl!!.queryParameter("userId"))

        // The card file is there, so sharing hands it to WeChat and closes the screen.
        share.findViewById<View>(R.id.share_to_friend_layout).performClick()
        // A successful share closes the screen.
        assertTrue(share.isFinishing)
    }

    @Test
    fun aCardWithNoUserOrAFailedAnswerIsNotShared() {
        // No user extra: the screen toasts "信息缺失" on start.
        val none = start(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("信息缺失", ShadowToast.getTextOfLatestToast())
        none.findViewById<View>(R.id.share_to_moment_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Sharing without a card is refused with "分享参数缺失".
        assertEquals("分享参数缺失", ShadowToast.getTextOfLatestToast())

        // The content call fails with status 500 and a message, and the screen shows that message
        // as a toast.
        server.put("GET", "simulv2/personal/recentContent", 500, "名片暂不可用", null)
        val failed = start(UserProfile(user(), st = null, privilege = null, rl = null, view = null, ongoingActivity = null))
        until("the error") { ShadowToast.getTextOfLatestToast() == "名片暂不可用" }
        // After a failed content call, the g/param request is never sent.
        assertTrue(server.requests("POST", "simulv2/g/param").isEmpty())
        failed.findViewById<View>(R.id.share_to_friend_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With no card built, sharing is refused the same way as with no user.
        assertEquals("分享参数缺失", ShadowToast.getTextOfLatestToast())
    }
}
