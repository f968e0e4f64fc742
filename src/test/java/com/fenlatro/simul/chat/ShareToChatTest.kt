/*
 * Covers sharing a post into an existing conversation. The post goes either through the share
 * sheet on `MainActivity` or straight into `ChatListActivity` with a "post_preview" extra, and
 * picking a row sends it. Conversations are seeded through `ChatTestSupport.inHistory`, and a row
 * is picked by finding its text and performing an item click on its `AdapterView`. Success is read
 * from the IM client's conversation list: the conversation's latest message must be a
 * `PostMessage` carrying the post. The group test shows that a cached group entry in
 * `SimulDataPrefs` decides whether the sent card has `userInfo`. The system-conversation test
 * shows that nothing is sent and the list stays open.
 */
package com.fenlatro.simul.chat

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import app.share.dialog.ShareDialogFragment
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.shows
import com.fenlatro.simul.chat.ChatTestSupport.texts
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.rc.message.PostMessage
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatListActivity
import com.fenlatro.simul.view.main.MainActivity
import com.google.gson.Gson
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import app.storage.SimulDataPrefs
import com.fenlatro.simul.model.PostPreview
import com.fenlatro.simul.view.signin.emptyHome
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A post shared from its share sheet into a chat picked in ChatListActivity. */
@RunWith(RobolectricTestRunner::class)
class ShareToChatTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    @Test
    fun aPostSharedToAChatIsSentAsAPostCard() {
        // `MainActivity` is only the host for the share sheet, so the home screen's own requests
        // are prepared before it starts.
        server.emptyHome()
        // This conversation with u3 shows "好久不见" as its last message, which is how its row is
        // found in the list.
        ChatTestSupport.inHistory(Message.obtain("u3", Conversation.ConversationType.PRIVATE, TextMessage.obtain("好久不见")))
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // This is a POST moment whose inner post has id p1. Both the id and the content are
        // checked on the sent card.
        val moment = Gson().fromJson("""{"type":"POST","post":{"post":{"id":"p1","content":"今晚的鼓手","type":"TEXT"},
            "user":{"id":"u9","nickname":"阿乐"}}}""", Moment::class.java)
        val sheet = ShareDialogFragment.newInstance(moment)
        sheet.show(main.supportFragmentManager, "share")
        // Showing a dialog fragment commits asynchronously, so its view is not there right after
        // `show`.
        waitFor { sheet.view != null }
        sheet.requireView().findViewById<View>(R.id.share_to_chat_layout).performClick()

        val picked = shadowOf(main).nextStartedActivity
        // Resolves the started intent through the package manager, so the test checks which
        // activity the app would actually open, not just the intent's contents.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(picked, 0)!!.activityInfo.name
        assertEquals(ChatListActivity::class.java.name, target)
        val list = Robolectric.buildActivity(ChatListActivity::class.java, picked).setup().get()
        val root = list.window.decorView
        assertTrue(waitFor { shows(root, "好久不见") })
        val row = texts(root, "好久不见").first()
        (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }

        // The list finishes once the share is done, and the test uses that as its signal that
        // sending has finished.
        assertTrue(waitFor { list.isFinishing })
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        // The share is read back from the IM client: the u3 conversation's latest message must now
        // be the post card, not the seeded text.
        val sent = RongIMClient.getInstance().getConversationList().first { it.targetId == "u3" }.latestMessage as PostMessage
        assertEquals("p1", sent.share?.post?.id)
        assertEquals("今晚的鼓手", sent.share?.post?.content)
    }

    /** Shares the post into the conversation whose row shows [rowText]; returns what was sent. */
    private fun shareInto(rowText: String, targetId: String): PostMessage {
        val preview = Gson().fromJson("""{"post":{"id":"p2","content":"返场曲目","type":"TEXT"},"user":{"id":"u9"}}""", PostPreview::class.java)
        // Opens the list through a VIEW intent with a conversation-list URI instead of an explicit
        // class, with the post in "post_preview", which is a second way into the same screen.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("rong://com.fenlatro.simul/conversationlist?PRIVATE=false&GROUP=false")).putExtra("post_preview", preview)
        val list = Robolectric.buildActivity(ChatListActivity::class.java, intent).setup().get()
        val root = list.window.decorView
        assertTrue(waitFor { shows(root, rowText) })
        val row = texts(root, rowText).first()
        (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        assertTrue(waitFor { list.isFinishing })
        return RongIMClient.getInstance().getConversationList().first { it.targetId == targetId }.latestMessage as PostMessage
    }

    @Test
    fun aGroupShareCarriesTheSenderOnlyWhenTheGroupIsCached() {
        ChatTestSupport.inHistory(Message.obtain("g9", Conversation.ConversationType.GROUP, TextMessage.obtain("九号群")))
        ChatTestSupport.inHistory(Message.obtain("g10", Conversation.ConversationType.GROUP, TextMessage.obtain("十号群")))
        // Only g9 gets a cached group entry under its id. g10 has none, which is the difference
        // the two checks below depend on.
        SimulDataPrefs.put("g9", """{"group":{"id":"g9","name":"九号群","logo":"https://img.example/g9.png"}}""")

        // Expected: the share into the cached group carries sender info, and the share into the
        // uncached group carries none.
        assertNotNull(shareInto("九号群", "g9").userInfo)
        assertNull(shareInto("十号群", "g10").userInfo)
    }

    @Test
    fun aPostSharedToASystemConversationSendsNothing() {
        ChatTestSupport.inHistory(Message.obtain("s1", Conversation.ConversationType.SYSTEM, TextMessage.obtain("系统通知")))
        val preview = Gson().fromJson("""{"post":{"id":"p2","content":"返场曲目","type":"TEXT"},"user":{"id":"u9"}}""", PostPreview::class.java)
        val list = Robolectric.buildActivity(ChatListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatListActivity::class.java).putExtra("post_preview", preview)).setup().get()
        val root = list.window.decorView
        assertTrue(waitFor { shows(root, "系统通知") })
        val row = texts(root, "系统通知").first()
        (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }

        // Runs everything pending on the main looper first, so a send or finish that was going to
        // happen would already have happened before the checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(list.isFinishing)
        val latest = RongIMClient.getInstance().getConversationList().first { it.targetId == "s1" }.latestMessage
        // The system conversation's latest message is still the seeded text, so no card was sent
        // to it.
        assertEquals("系统通知", (latest as TextMessage).content)
    }
}
