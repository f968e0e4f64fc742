/*
 * Covers the 消息 tab of MainActivity: the conversation list and the group-invite notices shown
 * above it, which are accepted or declined. It also covers the sign-in-elsewhere state, opening
 * the tab from a chat link, and chat tags from the app config. Each test queues server answers,
 * then builds MainActivity on the message tab and waits for texts to show in the message
 * container. Notice buttons are found by content description, since they show no text. The tests
 * then check the deal requests' JSON, the toasts, the started intents and values kept in
 * SimulDataPrefs.
 */
package com.fenlatro.simul.chat

import android.content.Intent
import android.view.View
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.shows
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.emptyHome
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import io.rong.imlib.RongIMClient

/** The 消息 tab — conversations, and group-invite notices to accept or decline. */
@RunWith(RobolectricTestRunner::class)
class MessageTabTest {

    /**
     * Per-instance server; signIn before each test sets u1 and clears SimulDataPrefs.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    /**
     * tab_index 2 starts MainActivity on the message tab.
     */
    private fun openMessageTab(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2)).setup().get()

    /**
     * One invite notice, n1 for group g1, titled 夏日现场; several tests build on it.
     */
    private fun putNotice() = server.put("POST", "simulv2/chat/group/invited/list",
        """{"items":[{"view":{"id":"n1","title":"夏日现场","content":"邀请你加入活动群聊"},"extra":{"group":{"id":"g1"}}}]}""")

    @Test
    fun conversationsAndAnAcceptedNoticeOpenTheGroupChat() {
        // The tab is expected to fetch the IM token exactly once when it opens.
        server.put("GET", "simulv2/ry/token", """{"ryToken":"u1"}""")
        putNotice()
        server.put("POST", "simulv2/chat/group/invited/deal", """{"msg":"ok"}""")
        ChatTestSupport.inHistory(Message.obtain("g2", Conversation.ConversationType.GROUP, TextMessage.obtain("明晚见")))

        val main = openMessageTab()
        val tab = main.findViewById<View>(R.id.message_container)
        assertTrue(waitFor { shows(tab, "夏日现场") })
        assertTrue(shows(tab, "明晚见"))
        assertEquals(1, server.requests("GET", "simulv2/ry/token").size)

        // Accept and decline are image buttons, so they are found by content description.
        ChatTestSupport.described(tab, "接受").first().performClick()
        assertTrue(waitFor { shadowOf(main).peekNextStartedActivity() != null })
        val deal = server.requests("POST", "simulv2/chat/group/invited/deal").first().body.readUtf8()
        // Accepting sends action 1 with the notice id n1; the started chat then opens the invite's
        // group, g1.
        assertTrue(deal, deal.contains("\"action\":1") && deal.contains("\"id\":\"n1\""))
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("g1", chat.getStringExtra("group_id"))
    }


    @Test
    fun aDeclinedOrFailedNoticeOpensNoChatAndNoNoticesHideTheBanner() {
        putNotice()
        // A failure answer for the deal: the toast shows only the message 邀请已失效, and no chat
        // starts.
        server.put("POST", "simulv2/chat/group/invited/deal", 500, "邀请已失效", "null")
        server.emptyHome()
        val main = openMessageTab()
        val tab = main.findViewById<View>(R.id.message_container)
        assertTrue(waitFor { shows(tab, "夏日现场") })

        ChatTestSupport.described(tab, "接受").first().performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "邀请已失效" })
        server.put("POST", "simulv2/chat/group/invited/deal", """{"msg":"ok"}""")
        // After the decline the list is expected to be fetched again; the empty answer makes the
        // banner hide.
        server.put("POST", "simulv2/chat/group/invited/list", """{"items":[]}""")
        ChatTestSupport.described(tab, "拒绝").first().performClick()
        assertTrue(waitFor { !main.findViewById<View>(R.id.banner_layout).isShown })
        val deals = server.requests("POST", "simulv2/chat/group/invited/deal")
        // deals[0] is the failed accept; deals[1] is the decline, with action 0.
        assertTrue(deals[1].body.readUtf8().contains("\"action\":0"))
        // Neither the failed accept nor the decline started an activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun signedInElsewhereHidesTheMessagesUntilConnectedAgain() {
        val main = openMessageTab()
        val tab = main.findViewById<View>(R.id.message_container)
        // Fires the client's status callback directly, with no server involved.
        RongIMClient.getInstance().onConnectionStatusChanged(RongIMClient.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)
        assertTrue(waitFor { main.findViewById<View>(R.id.other_login_layout).isShown })
        assertFalse(main.findViewById<View>(R.id.messageLayout).isShown)
        // The kicked-out state is kept in SimulDataPrefs under other_login, and reconnecting
        // clears it.
        assertTrue(SimulDataPrefs.getBoolean("other_login"))

        RongIMClient.getInstance().onConnectionStatusChanged(RongIMClient.ConnectionStatus.CONNECTED)
        assertFalse(SimulDataPrefs.getBoolean("other_login"))
    }

    @Test
    fun aChatListLinkShowsTheTabAndCachesTheGroupForChat() {
        server.put("GET", "simulv2/chat/group/info", """{"group":{"id":"g8","name":"周末群","logo":"https://img.example/g8.png"}}""")
        // Only an id extra and no tab_index; the activity is expected to choose the message tab
        // itself.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("id", "g8")).setup().get()
        assertEquals(MainActivity.TAB_MESSAGE, main.currentTab)
        // The group's info is cached in SimulDataPrefs under the group id, as text that contains
        // its name.
        assertTrue(waitFor { SimulDataPrefs.getString("g8").contains("周末群") })
        assertEquals("g8", server.requests("GET", "simulv2/chat/group/info").first().requestUrl!!.queryParameter("targetId"))
    }

    @Test
    fun theAppConfigsChatTagsShowOnEveryNotice() {
        // The tag list is a JSON array held as an escaped string inside the config value.
        server.put("GET", "simulconfig/config", """{"cfg":{"app.chat.activity.msgTags":{"key":"app.chat.activity.msgTags",
            "value":"[{\"name\":\"拼车\",\"backgroundColor\":\"#FF4CAF50\"}]"}}}""")
        putNotice()
        val main = openMessageTab()
        val tab = main.findViewById<View>(R.id.message_container)
        assertTrue(waitFor { shows(tab, "夏日现场") && shows(tab, "拼车") })
        // The parsed config value is also stored in SimulDataPrefs under the config key.
        assertTrue(SimulDataPrefs.getString("app.chat.activity.msgTags").contains("拼车"))
    }
}
