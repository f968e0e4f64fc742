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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J46: a post shared from its share sheet into a chat picked in ChatListActivity. */
@RunWith(RobolectricTestRunner::class)
class ShareToChatTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    @Test
    fun aPostSharedToAChatIsSentAsAPostCard() {
        ChatTestSupport.inHistory(Message.obtain("u3", Conversation.ConversationType.PRIVATE, TextMessage.obtain("好久不见")))
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        val moment = Gson().fromJson("""{"type":"POST","post":{"post":{"id":"p1","content":"今晚的鼓手","type":"TEXT"},
            "user":{"id":"u9","nickname":"阿乐"}}}""", Moment::class.java)
        val sheet = ShareDialogFragment.newInstance(moment)
        sheet.show(main.supportFragmentManager, "share")
        waitFor { sheet.view != null }
        sheet.requireView().findViewById<View>(R.id.share_to_chat_layout).performClick()

        val picked = shadowOf(main).nextStartedActivity
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(picked, 0)!!.activityInfo.name
        assertEquals(ChatListActivity::class.java.name, target)
        val list = Robolectric.buildActivity(ChatListActivity::class.java, picked).setup().get()
        val root = list.window.decorView
        assertTrue(waitFor { shows(root, "好久不见") })
        val row = texts(root, "好久不见").first()
        (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }

        assertTrue(waitFor { list.isFinishing })
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast())
        val sent = RongIMClient.getInstance().getConversationList().first { it.targetId == "u3" }.latestMessage as PostMessage
        assertEquals("p1", sent.share?.post?.id)
        assertEquals("今晚的鼓手", sent.share?.post?.content)
    }
}
