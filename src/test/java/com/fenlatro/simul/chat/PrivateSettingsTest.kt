/*
 * Drives the private chat's settings screen from a chat's menu against canned server replies, then
 * checks the posted requests, the IM client's state and the result handed back to the chat. Each
 * test puts replies on `server` before anything reads them, then calls `openSettings`, which opens
 * `ChatActivity` and builds `SettingPrivateChatActivity` from the intent that the settings menu
 * item starts. Mute and pin are driven by flipping the switches, and the tests wait on toasts and
 * IM callbacks because those arrive asynchronously. The reply set for a path is what the activity
 * receives, so a test can also make the server refuse a change.
 */
package com.fenlatro.simul.chat

import android.content.Intent
import android.widget.CompoundButton
import androidx.appcompat.widget.Toolbar
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport.shows
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.model.Config
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.chat.SettingPrivateChatActivity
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

/** A private chat's settings — who it is with, mute and pin — from the chat's menu. */
@RunWith(RobolectricTestRunner::class)
class PrivateSettingsTest {

    /**
     * Each test gets a fresh instance of this class, so each test has its own server, and `close`
     * shuts it down after the test.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = ChatTestSupport.signIn()

    @After
    fun close() = server.close()

    /**
     * Returns both screens: the chat is needed later to receive the settings' result, and the
     * settings activity is the one under test.
     */
    private fun openSettings(userId: String): Pair<ChatActivity, SettingPrivateChatActivity> {
        // The info reply supplies what the settings screen is checked for: the nickname, and
        // `feelingCount` 3 with `simuledCount` 5, which appear as "3条感受 · 5条被同感". The config
        // starts with mute 0 and stickie 0, so both switches begin off.
        server.put("GET", "simulv2/chat/private/info", """{"user":{"id":"$userId","type":0,"nickname":"小南"},
            "rl":{"followStatus":1,"connectionStrength":2},"st":{"feelingCount":3,"simuledCount":5},"config":{"mute":0,"stickie":0}}""")
        server.put("GET", "simulv2/user/relation", """{"rl":{"followStatus":1,"connectionStrength":2}}""")
        // Puts a message from `userId` into the IM history so that a private conversation with
        // this user exists before the chat opens.
        ChatTestSupport.inHistory(Message.obtain(userId, Conversation.ConversationType.PRIVATE, TextMessage.obtain("你好")))
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("user_id", userId)).setup().get()
        val toolbar = chat.findViewById<Toolbar>(R.id.tool_bar)
        // The settings item is added to the toolbar menu after setup, not during it, so the test
        // polls for it before tapping.
        assertTrue(waitFor { toolbar.menu.findItem(R.id.action_setting) != null })
        toolbar.menu.performIdentifierAction(R.id.action_setting, 0)
        // Builds the settings screen from the exact intent that the chat started, so it sees the
        // same extras the app would pass.
        return chat to Robolectric.buildActivity(SettingPrivateChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
    }

    @Test
    fun muteAndPinAreSentKeptAndHandedBackToTheChat() {
        server.put("POST", "simulv2/chat/config/mute", """{"msg":"已免打扰"}""")
        server.put("POST", "simulv2/chat/config/stickie", """{"msg":"已置顶"}""")
        val (chat, settings) = openSettings("u7")
        val root = settings.window.decorView
        // Both the nickname and the counts line must be on screen, which shows that the info reply
        // was read.
        assertTrue(shows(root, "小南") && shows(root, "3条感受 · 5条被同感"))

        // Setting `isChecked` fires the switch's change listener, just as a tap would, which sends
        // the mute request.
        settings.findViewById<CompoundButton>(R.id.muteSwitch).isChecked = true
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "已免打扰" })
        val mute = server.requests("POST", "simulv2/chat/config/mute").single().body.readUtf8()
        // The first argument is the failure message, so a failed check prints the whole request
        // body. The body must carry mute 1, the target id and the PRIVATE type.
        assertTrue(mute, mute.contains("\"mute\":1") && mute.contains("\"targetId\":\"u7\"") && mute.contains("\"type\":\"PRIVATE\""))
        // The IM client reports the status only through a callback, so the test captures it in
        // `status` and polls until it arrives. A callback that errors leaves it null, and the wait
        // then fails.
        var status: Conversation.ConversationNotificationStatus? = null
        RongIMClient.getInstance().getConversationNotificationStatus(Conversation.ConversationType.PRIVATE, "u7",
            object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
                override fun onSuccess(result: Conversation.ConversationNotificationStatus) { status = result }
                override fun onError(errorCode: RongIMClient.ErrorCode) {}
            })
        assertTrue(waitFor { status == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB })

        settings.findViewById<CompoundButton>(R.id.topSwitch).isChecked = true
        // The pin is checked in the IM client's conversation list rather than on the server: the
        // row for u7 must become `isTop`.
        assertTrue(waitFor { RongIMClient.getInstance().getConversationList().firstOrNull { it.targetId == "u7" }?.isTop == true })

        // Leaving the screen sets its result. The test hands that result to the chat as the answer
        // to the request it started for a result, so the chat's handling of the result runs as
        // well.
        settings.onBackPressed()
        val result = shadowOf(settings).resultIntent
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, result)
        // The returned `Config` must carry both changes, mute 1 and stickie 1, so that the chat
        // can show them without asking the server again.
        assertEquals(1, result.getParcelableExtra<Config>("config")!!.mute)
        assertEquals(1, result.getParcelableExtra<Config>("config")!!.stickie)
    }

    @Test
    fun aRefusedMuteShowsTheServersWordAndLeavesNotificationsOn() {
        // This reply is an error: code 40001, a message, and "null" as its data. The screen is
        // expected to show that message and not change the IM setting.
        server.put("POST", "simulv2/chat/config/mute", 40001, "操作太频繁", "null")
        val (_, settings) = openSettings("u8")

        settings.findViewById<CompoundButton>(R.id.muteSwitch).isChecked = true
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "操作太频繁" })
        var status: Conversation.ConversationNotificationStatus? = null
        RongIMClient.getInstance().getConversationNotificationStatus(Conversation.ConversationType.PRIVATE, "u8",
            object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> {
                override fun onSuccess(result: Conversation.ConversationNotificationStatus) { status = result }
                override fun onError(errorCode: RongIMClient.ErrorCode) {}
            })
        // After the refusal, notifications for u8 must still be NOTIFY, so the IM-side mute
        // follows only a successful reply.
        assertTrue(waitFor { status == Conversation.ConversationNotificationStatus.NOTIFY })
    }
}
