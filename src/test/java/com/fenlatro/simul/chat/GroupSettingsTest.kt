/*
 * Walks a group chat's settings from the chat's menu: mute, pin, the member list and leaving. The
 * test queues answers for group info and the three config endpoints, seeds a message so the group
 * has a conversation, and opens the settings through the toolbar. Each switch flip or click is
 * followed by a wait for the request it causes, then by checks on the JSON body and on the IM
 * client's local conversation list. Leaving confirms an AlertDialog and expects the screen to
 * finish and the conversation to be removed.
 */
package com.fenlatro.simul.chat

import android.content.DialogInterface
import android.content.Intent
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.chat.GroupMembersActivity
import com.fenlatro.simul.view.chat.SettingGroupChatActivity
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
import org.robolectric.shadows.ShadowDialog

/** A group chat's settings — members, mute, pin, leave — from the chat's menu. */
@RunWith(RobolectricTestRunner::class)
class GroupSettingsTest {

    /**
     * Per-instance server; signIn before each test makes u1 the user whose leave request is
     * checked.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    @Test
    fun muteThenPinThenLeaveTheGroup() {
        // Mute and pin both start at 0, so setting each switch to checked is a change that must be
        // sent.
        server.put("GET", "simulv2/chat/group/info", """{"group":{"id":"g6","name":"音乐节群","logo":"https://img.example/g.png"},
            "config":{"mute":0,"stickie":0,"myGroupNickName":"阿乐"},"role":{"type":"MEMBER"},"st":{"memberCount":3},"admins":[]}""")
        server.put("POST", "simulv2/chat/config/mute", """{"msg":"已免打扰"}""")
        server.put("POST", "simulv2/chat/config/stickie", """{"msg":"已置顶"}""")
        // The success messages are only answers here; the test asserts on requests and state, not
        // on toasts.
        server.put("POST", "simulv2/chat/group/members/remove", """{"msg":"已退出"}""")
        ChatTestSupport.inHistory(Message.obtain("g6", Conversation.ConversationType.GROUP, TextMessage.obtain("集合啦")))

        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("group_id", "g6")).setup().get()
        val toolbar = chat.findViewById<Toolbar>(R.id.tool_bar)
        assertTrue(waitFor { toolbar.menu.findItem(R.id.action_setting) != null })
        toolbar.menu.performIdentifierAction(R.id.action_setting, 0)
        val settings = Robolectric.buildActivity(SettingGroupChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // At least two info requests means the settings screen has loaded its own answer after the
        // chat's, so the switches hold the server's state before they are flipped.
        assertTrue(waitFor { server.requests("GET", "simulv2/chat/group/info").size >= 2 })

        // Setting isChecked directly fires the switch's listener just as a tap would.
        settings.findViewById<CompoundButton>(R.id.muteSwitch).isChecked = true
        assertTrue(waitFor { server.requests("POST", "simulv2/chat/config/mute").isNotEmpty() })
        val mute = server.requests("POST", "simulv2/chat/config/mute").first().body.readUtf8()
        // The body must carry mute 1, the group as targetId and the type GROUP; on failure the
        // body itself is the assertion message.
        assertTrue(mute, mute.contains("\"mute\":1") && mute.contains("\"targetId\":\"g6\"") && mute.contains("\"type\":\"GROUP\""))

        settings.findViewById<CompoundButton>(R.id.topSwitch).isChecked = true
        // Pinning is checked first in the IM client's stored conversation, then in the stickie
        // value sent to the server.
        assertTrue(waitFor { RongIMClient.getInstance().getConversationList().firstOrNull { it.targetId == "g6" }?.isTop == true })
        assertTrue(server.requests("POST", "simulv2/chat/config/stickie").first().body.readUtf8().contains("\"stickie\":1"))

        settings.findViewById<android.view.View>(R.id.allGroupMemberText).performClick()
        // Only the target class is checked; the member screen is not built.
        assertEquals(GroupMembersActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        settings.findViewById<android.view.View>(R.id.exitGroupText).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { settings.isFinishing })
        // The removal request names the current user, u1.
        assertTrue(server.requests("POST", "simulv2/chat/group/members/remove").first().body.readUtf8().contains("\"u1\""))
        // After leaving, no conversation with g6 remains in the client's list.
        assertTrue(RongIMClient.getInstance().getConversationList().none { it.targetId == "g6" })
    }
}
