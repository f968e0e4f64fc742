/*
 * Edits my group nickname and the group notice from SettingGroupChatActivity under Robolectric.
 * openSettings queues a group-info answer with the given role and seeds a message. It opens the
 * chat, taps its settings menu item and returns the settings screen once a further info request
 * has been made. Each test then clicks into an edit screen started for result, saves through the
 * toolbar's save item, and checks the toasts, the JSON posted and the edit screen finishing.
 * Finally it hands the edit screen's result back to settings by hand and checks the updated text.
 */
package com.fenlatro.simul.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.chat.ModifyGroupNicknameActivity
import com.fenlatro.simul.view.chat.ModifyGroupNoticeActivity
import com.fenlatro.simul.view.chat.SettingGroupChatActivity
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage
import org.json.JSONObject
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** My nickname in a group and the group's notice, edited from the group chat's settings. */
@RunWith(RobolectricTestRunner::class)
class GroupNicknameNoticeTest {

    /**
     * A fresh server per test; signIn before each test makes u1 the current user.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    /** The chat of group [id], then its settings from the menu, once the settings show the server's answer. */
    private fun openSettings(id: String, role: String): SettingGroupChatActivity {
        // The answer carries myGroupNickName 阿乐 and notice 七点入场, which the tests read back on the
        // settings and edit screens. role.type chooses MEMBER or ADMIN.
        server.put("GET", "simulv2/chat/group/info", """{"group":{"id":"$id","name":"草地音乐群","logo":"https://img.example/$id.png"},
            "config":{"mute":0,"stickie":0,"myGroupNickName":"阿乐"},"role":{"type":"$role"},"st":{"memberCount":4},
            "announcement":{"text":"七点入场"},"admins":[]}""")
        // An empty tag list for the chat screen's msgTags request.
        server.put("GET", "simulv2/chat/msgTags", """{"items":[]}""")
        ChatTestSupport.inHistory(Message.obtain(id, Conversation.ConversationType.GROUP, TextMessage.obtain("到了吗")))
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("group_id", id)).setup().get()
        val toolbar = chat.findViewById<Toolbar>(R.id.tool_bar)
        // The settings item appears only once the chat has set up its menu, so the test waits
        // before invoking it.
        assertTrue(waitFor { toolbar.menu.findItem(R.id.action_setting) != null })
        toolbar.menu.performIdentifierAction(R.id.action_setting, 0)
        val settings = Robolectric.buildActivity(SettingGroupChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The chat makes the first info request; a second one is taken as the settings screen's
        // own load, after which its views hold the answer.
        assertTrue(waitFor { server.requests("GET", "simulv2/chat/group/info").size >= 2 })
        return settings
    }

    /** Types [text] on the edit screen and taps 保存. */
    private fun save(edit: Activity, text: String) {
        edit.findViewById<EditText>(R.id.editText).setText(text)
        // Saving goes through the toolbar menu's save item.
        edit.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.save, 0)
    }

    /**
     * Parses the body of the most recent POST to [path]; earlier refused attempts are ignored.
     */
    private fun body(path: String) = JSONObject(server.requests("POST", path).last().body.readUtf8())

    @Test
    fun myNicknameIsSentAndShownRefusalsKeepTheScreen() {
        val settings = openSettings("g8", "MEMBER")
        assertEquals("阿乐", settings.findViewById<TextView>(R.id.groupNickNameText).text.toString())
        // As a MEMBER, the notice edit icon is gone.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.editNoticeImage).visibility)

        settings.findViewById<View>(R.id.groupNicknameLayout).performClick()
        val opened = shadowOf(settings).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(ModifyGroupNicknameActivity::class.java, opened.intent).setup().get()
        assertEquals("阿乐", edit.findViewById<EditText>(R.id.editText).text.toString())

        // An empty nickname is refused with a toast before any request is sent.
        save(edit, "")
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        // A failure answer with code 40002. The toast is expected to join code and message with "
        // : ", and the screen stays open.
        server.put("POST", "simulv2/chat/group/nickname/update", 40002, "昵称已被占用", "null")
        save(edit, "小乐")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "40002 : 昵称已被占用" })
        assertFalse(edit.isFinishing)

        // Queueing again replaces the failure with success for the next save.
        server.put("POST", "simulv2/chat/group/nickname/update", """{"msg":"ok"}""")
        save(edit, "小乐")
        assertTrue(waitFor { edit.isFinishing })
        // Two requests: the refused and the accepted save. The empty save sent none.
        assertEquals(2, server.requests("POST", "simulv2/chat/group/nickname/update").size)
        val sent = body("simulv2/chat/group/nickname/update")
        assertEquals("g8", sent.getString("groupId"))
        assertEquals("小乐", sent.getString("nickname"))
        // Robolectric does not pass results between separately built activities, so the edit
        // screen's result intent is delivered to settings here.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("小乐", settings.findViewById<TextView>(R.id.groupNickNameText).text.toString())
    }

    @Test
    fun anAdminEditsTheNoticeAnEmptyOneIsNotSent() {
        val settings = openSettings("g9", "ADMIN")
        assertEquals("七点入场", settings.findViewById<TextView>(R.id.noticeText).text.toString())
        // As an ADMIN, the leave-group entry is gone and the notice edit icon shows.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.exitGroupText).visibility)

        settings.findViewById<View>(R.id.editNoticeImage).performClick()
        val opened = shadowOf(settings).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(ModifyGroupNoticeActivity::class.java, opened.intent).setup().get()
        assertEquals("七点入场", edit.findViewById<EditText>(R.id.editText).text.toString())

        save(edit, "")
        // The empty notice is refused locally, so exactly one announcement request follows.
        assertEquals("公告不能为空", ShadowToast.getTextOfLatestToast())
        server.put("POST", "simulv2/chat/group/announcement/update", """{"msg":"ok"}""")
        save(edit, "改到八点入场")
        assertTrue(waitFor { edit.isFinishing })
        assertEquals(1, server.requests("POST", "simulv2/chat/group/announcement/update").size)
        val sent = body("simulv2/chat/group/announcement/update")
        assertEquals("g9", sent.getString("groupId"))
        assertEquals("改到八点入场", sent.getString("announcement"))
        // As with the nickname, the edit screen's result is passed back by hand before the notice
        // text is checked.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertEquals("改到八点入场", settings.findViewById<TextView>(R.id.noticeText).text.toString())
    }
}
