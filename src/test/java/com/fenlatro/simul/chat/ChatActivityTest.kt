/*
 * Exercises ChatActivity end to end: opening a chat from the 消息 tab, showing stored history and
 * sending text. A group chat shows event cards and sender names, and an older feeling card opens
 * its event. Each test queues the chat-info answer on the local server and seeds the IM client's
 * local history through ChatTestSupport.inHistory. It then builds MainActivity or ChatActivity
 * under Robolectric and waits with ChatTestSupport.waitFor until the expected texts show. Started
 * intents are taken from the shadow activity and checked by their extras and the activity they
 * resolve to. Server requests are inspected afterwards for the targetId each chat asked about.
 */
package com.fenlatro.simul.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.shows
import com.fenlatro.simul.chat.ChatTestSupport.texts
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.rc.message.ActivityMessage
import com.fenlatro.simul.rc.model.Activity as CardActivity
import com.fenlatro.simul.rc.model.Share
import com.fenlatro.simul.rc.model.Venue
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.main.MainActivity
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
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

/** Chat one to one and in an event's group, from the 消息 tab. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    /**
     * One server per test instance, closed in close(); ChatTestSupport.signIn runs before each
     * test so a user is current when screens start.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    /**
     * tab_index 2 opens MainActivity on the message tab.
     */
    private fun messageTab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2)).setup().get()

    /** Taps the conversation row showing [text] and opens the chat it starts. */
    private fun openChatFrom(main: MainActivity, text: String): ChatActivity {
        // Searches only the message container, so matching texts elsewhere in MainActivity are not
        // clicked.
        val tab = main.findViewById<View>(R.id.message_container)
        // waitFor returns false on timeout, so a row that never appears fails here rather than at
        // first().
        assertTrue(waitFor { shows(tab, text) })
        // The first shown TextView containing the text. If its direct parent is an AdapterView it
        // is clicked as a list item at its position; otherwise it gets a plain click.
        val row = texts(tab, text).first()
        (row.parent as? android.widget.AdapterView<*>)?.let { list ->
            list.performItemClick(row, list.getPositionForView(row), 0)
        } ?: row.performClick()
        // nextStartedActivity consumes the intent. If no chat was started it is null, and building
        // the activity fails.
        val started = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(ChatActivity::class.java, started).setup().get()
    }

    private fun send(chat: Activity, text: String) {
        val root = chat.window.decorView
        // texts matches any TextView containing 发送, so the wait holds only once one of them is a
        // Button.
        assertTrue(waitFor { texts(root, "发送").any { it is Button } })
        // allViews ignores visibility, so the input is found by its hint even before it is shown.
        val edit = allViews(root).filterIsInstance<EditText>().first { it.hint == "输入消息" }
        edit.setText(text)
        texts(root, "发送").first { it is Button }.performClick()
    }

    /**
     * Pre-order list of v and every descendant, hidden ones included, unlike
     * ChatTestSupport.texts.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun privateChatSendsTextThatShowsInTheChatAndTheList() {
        server.put("GET", "simulv2/chat/private/info", """{"user":{"id":"u2","nickname":"小北"},"rl":{"followStatus":1}}""")
        // The seeded message is what makes the conversation row show 在吗 in the list.
        ChatTestSupport.inHistory(Message.obtain("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("在吗")))

        val chat = openChatFrom(messageTab(), "在吗")
        assertEquals("u2", chat.intent.getStringExtra("user_id"))
        assertTrue(waitFor { shows(chat.window.decorView, "小北") })

        send(chat, "明天现场见")
        assertTrue(waitFor { shows(chat.window.decorView, "明天现场见") })
        // Beyond the screen, the sent text must be the latest message of the client's stored
        // private conversation with u2.
        val stored = RongIMClient.getInstance().getConversationList(Conversation.ConversationType.PRIVATE).first { it.targetId == "u2" }
        assertEquals("明天现场见", (stored.latestMessage as TextMessage).content)
        // The chat info request names its peer in the targetId query parameter.
        assertEquals("u2", server.requests("GET", "simulv2/chat/private/info").first().requestUrl!!.queryParameter("targetId"))
    }

    @Test
    fun groupChatShowsAnEventCardThatOpensTheEventAndSendsText() {
        server.put("GET", "simulv2/chat/group/info",
            """{"group":{"id":"g5","name":"夏日现场群","logo":"https://img.example/g.png"},"st":{"memberCount":3}}""")
        val card = ActivityMessage.obtain().apply {
            share = Share(activity = CardActivity("a1", "夏日现场", null, "摇滚", null, 1700000000000, 1700010000000),
                venue = Venue(name = "星光场", city = "上海"))
        }
        ChatTestSupport.inHistory(Message.obtain("g5", Conversation.ConversationType.GROUP, card))

        // The group's row is matched by a text containing g5.
        val chat = openChatFrom(messageTab(), "g5")
        assertEquals("g5", chat.intent.getStringExtra("group_id"))
        val root = chat.window.decorView
        // Both the group name from the info answer and the card's venue must show; the card is
        // expected to render city, a middle dot, then venue name.
        assertTrue(waitFor { shows(root, "夏日现场群") && shows(root, "上海 · 星光场") })

        // Walks up from the venue text to the view whose parent is the AdapterView, that is, the
        // card's row, and clicks it as an item at its own position.
        val list = generateSequence(texts(root, "上海 · 星光场").first() as View) { it.parent as? View }
            .first { it.parent is android.widget.AdapterView<*> }
        (list.parent as android.widget.AdapterView<*>).let { it.performItemClick(list, it.getPositionForView(list), 0) }
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals("a1", opened.getStringExtra("activity_id"))
        // Resolving through the package manager checks that the intent reaches
        // ActivityDetailActivity, whether it names the class or an action.
        assertEquals(ActivityDetailActivity::class.java.name,
            RuntimeEnvironment.getApplication().packageManager.resolveActivity(opened, 0)!!.activityInfo.name)

        send(chat, "几点进场")
        assertTrue(waitFor { shows(root, "几点进场") })
        assertEquals("g5", server.requests("GET", "simulv2/chat/group/info").first().requestUrl!!.queryParameter("targetId"))
    }
    /**
     * A group TextMessage marked as received from [from], whose user info carries [extra] as JSON
     * text. The test expects the chat to read sender names from that extra.
     */
    private fun received(groupId: String, from: String, text: String, extra: String) =
        Message.obtain(groupId, Conversation.ConversationType.GROUP, TextMessage.obtain(text).apply {
            userInfo = io.rong.imlib.model.UserInfo(from, from, null).apply { this.extra = extra }
        }).apply { messageDirection = Message.MessageDirection.RECEIVE; senderUserId = from }

    @Test
    fun groupChatNamesEachSenderByTheirGroupNicknameAndMarksTheAdmins() {
        server.put("GET", "simulv2/chat/group/info", """{"group":{"id":"g10","name":"livehouse群","logo":"https://img.example/g10.png"},
            "st":{"memberCount":3},"admins":[{"user":{"id":"u3"}}]}""")
        // u3 is listed in admins and has a group nickname, u4 has only a nickname, and u5 has an
        // empty extra: three cases for the name line.
        ChatTestSupport.inHistory(received("g10", "u3", "票在门口领",
            """{"user":{"id":"u3","nickname":"小东","vipLevel":2},"group":{"id":"g10","groupNickname":"东东"}}"""))
        ChatTestSupport.inHistory(received("g10", "u4", "收到", """{"user":{"id":"u4","nickname":"小西"}}"""))
        ChatTestSupport.inHistory(received("g10", "u5", "有人吗", ""))

        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("group_id", "g10")).setup().get()
        val root = chat.window.decorView
        assertTrue(waitFor { shows(root, "票在门口领") && shows(root, "有人吗") })
        // The group nickname 东东 replaces the nickname 小东, and exactly one view shows it.
        val east = texts(root, "东东").single()
        // Index 2 of compoundDrawables is the right-hand drawable; the admin mark sits there for
        // u3 and is absent for u4.
        assertTrue(east.compoundDrawables[2] != null)
        assertTrue(!shows(root, "小东") && shows(root, "小西"))
        assertTrue(texts(root, "小西").single().compoundDrawables[2] == null)
        // Only the admin's row carries the mark; a sender with no extra gets no name line.
        assertEquals(1, texts(root, "管理员").size)
        // u5's id is not shown as a fallback name.
        assertTrue(!shows(root, "u5"))
    }
    @Test
    fun anOlderFeelingCardInAPrivateChatShowsTheFeelingAndOpensItsEvent() {
        server.put("GET", "simulv2/chat/private/info", """{"user":{"id":"u6","nickname":"小冬"},"rl":{"followStatus":1}}""")
        val card = com.fenlatro.simul.rc.FeedMessage().apply {
            // Gson fills the models straight from JSON, as the card's fields expect them, without
            // using their constructors.
            feelModel = com.google.gson.Gson().fromJson("""{"id":"f1","type":"TEXT","content":"现场太燃了"}""", com.fenlatro.simul.model.Feeling::class.java)
            userModel = com.google.gson.Gson().fromJson("""{"id":"u6","nickname":"冬冬"}""", com.fenlatro.simul.model.User::class.java)
            activityId = "a9"
            activityName = "冬日现场"
            activityUrl = "https://img.example/a9-feeling.png"
        }
        ChatTestSupport.inHistory(Message.obtain("u6", Conversation.ConversationType.PRIVATE, card))

        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("user_id", "u6")).setup().get()
        val root = chat.window.decorView
        // The feeling's text, the event name and the sender's nickname from userModel must all
        // show on the card.
        assertTrue(waitFor { shows(root, "现场太燃了") && shows(root, "冬日现场") && shows(root, "冬冬") })

        // Same walk as the group card: from the event name up to the list row, which is clicked as
        // an item.
        val row = generateSequence(texts(root, "冬日现场").first() as View) { it.parent as? View }
            .first { it.parent is android.widget.AdapterView<*> }
        (row.parent as android.widget.AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals("a9", opened.getStringExtra("activity_id"))
        assertEquals(ActivityDetailActivity::class.java.name,
            RuntimeEnvironment.getApplication().packageManager.resolveActivity(opened, 0)!!.activityInfo.name)
    }
}
