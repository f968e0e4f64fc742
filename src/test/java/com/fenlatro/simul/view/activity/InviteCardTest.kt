/*
 * Follows an invite from the event detail into the chat. Signed in as u1, the detail for a9 lists
 * one want-to-go user, inv-u2, whose meeting button opens the dialog tagged invite_dialog. Sending
 * from the dialog posts the invite. The test then reads RongIMClient's private history with inv-u2
 * and expects one InviteMessage carrying the invite, the event and the invited user. history must
 * idle the main looper before returning, because its answer comes through a callback. close
 * destroys the recorded screens and signs out again, since answers signs in.
 */
package com.fenlatro.simul.view.activity

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.rc.message.InviteMessage
import com.fenlatro.simul.rc.provider.InviteMessageItemProvider
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
import io.rong.imkit.config.RongConfigCenter
import io.rong.imkit.model.UiMessage
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Inviting a want-to-go user from an event's detail sends the invite card the chat draws. */
@RunWith(RobolectricTestRunner::class)
class InviteCardTest {

    private val server = ApiStandIn().pointAppHere()
    private val begin = System.currentTimeMillis() + 86_400_000L
    private val started = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    @Before
    fun answers() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("current_login", "u1")
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"我"}""")
        // One event body, reused by the info answer and embedded in the preview answer; followed
        // is 1.
        val activity = """{"activity":{"id":"a9","name":"夏日音乐节","beginTime":$begin,"endTime":${begin + 7_200_000L}},
            "venue":{"id":"v1","name":"星空剧场"},"price":{"simulTicket":1,"minPrice":80.0},"followed":1}"""
        server.put("GET", "simulv2/activity/info", activity)
        // The preview's invitedUser nickname, 小林, is what the dialog shows once it has loaded.
        server.put("POST", "simulv2/invite/preview", """{"activity":$activity,"invitedUser":{"id":"inv-u2","type":1,"nickname":"小林"}}""")
        // The invite answer's id i7 and its word are what the chat card must carry.
        server.put("POST", "simulv2/invite", """{"result":true,"invite":{"id":"i7","activityId":"a9","inviteWord":"一起去吧",
            "inviteUserId":"u1","invitedUserId":"inv-u2","invitedUserType":1,"status":0}}""")
        server.put("POST", "simulv2/chat/private", """{"msg":"ok"}""")
        server.put("GET", "simulv2/chat/private/info", """{"user":{"id":"inv-u2","type":1,"nickname":"小林"}}""")
        // One followed user, so the detail list has a single row with a meeting button.
        server.put("POST", "simulv2/activity/followedUsers", """{"items":[{"user":{"id":"inv-u2","type":1,"nickname":"小林"}}]}""")
    }

    @After
    fun close() {
        started.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        LoginAccountPrefs.remove("current_login", "user_info")
        server.close()
    }

    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Asks for up to 20 private messages with userId, then idles the main looper so the callback
     * has run. On error, or if no callback ran, the list returned is empty.
     */
    private fun history(userId: String): List<Message> {
        var got: List<Message> = emptyList()
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.PRIVATE, userId, -1, 20,
            object : RongIMClient.ResultCallback<List<Message>> {
                override fun onSuccess(t: List<Message>) { got = t }
                override fun onError(e: RongIMClient.ErrorCode) {}
            })
        shadowOf(Looper.getMainLooper()).idle()
        return got
    }

    @Test
    fun theInviteCardIsTheChatsInviteMessage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java).putExtra("activity_id", "a9")
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { started.add(it) }.get()
        val list = { screen.findViewById<RecyclerView>(R.id.followed_user_recycler_view) }
        var button: android.view.View? = null
        // Scans the drawn rows for the first meeting_button and keeps it in button.
        until {
            list()?.let { rv -> (0 until rv.childCount).firstNotNullOfOrNull { rv.getChildAt(it).findViewById<android.view.View>(R.id.meeting_button) } }
                ?.also { button = it } != null
        }
        button!!.performClick()
        // The dialog is a child fragment of one of the screen's fragments, so every top fragment's
        // child manager is searched by tag.
        val dialog = { screen.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstOrNull { it.tag == "invite_dialog" } as? DialogFragment }
        until { dialog()?.view?.findViewById<TextView>(R.id.nickname_text)?.text == "小林" }
        val view = dialog()!!.requireView()

        view.findViewById<EditText>(R.id.edit_text).setText("一起去吧")
        view.findViewById<TextView>(R.id.invite_text).performClick()
        // The chat history filling shows the whole send has finished.
        until { history("inv-u2").isNotEmpty() }
        val sent = JSONObject(server.requests("POST", "simulv2/invite").single().body.readUtf8())
        // The request body carries the event, the word, and the invited user's id and type; the
        // type reads back as the Int 1.
        assertEquals(listOf("a9", "一起去吧", "inv-u2", 1), listOf(sent["activityId"], sent["inviteWord"], sent["invitedUserId"], sent["invitedUserType"]))
        val card = history("inv-u2").single().content as InviteMessage
        assertEquals("i7", card.share?.invite?.id)
        assertEquals("一起去吧", card.share?.invite?.inviteWord)
        assertEquals("夏日音乐节", card.share?.activity?.name)
        assertEquals("小林", card.share?.invitedUser?.nickname)
        // The chat's registered provider draws it, and the card goes over the wire and back whole.
        assertEquals(InviteMessageItemProvider::class.java, RongConfigCenter.conversationConfig()
            .getMessageProvider(UiMessage(history("inv-u2").single()))!!.javaClass)
        // Encoding the card and building a new InviteMessage from those bytes must give an equal
        // share.
        val back = InviteMessage(card.encode()!!)
        assertEquals(card.share, back.share)
    }
}
