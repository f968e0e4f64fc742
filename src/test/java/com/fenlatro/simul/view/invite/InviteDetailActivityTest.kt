/*
 * Checks the invite page. It is reached from a notice in a chat, or opened directly with an
 * "invite_id" extra. It posts the id to the detail endpoint and shows the invite and its venue. It
 * renders one button per next action, which answers through the update endpoint and then reloads
 * the detail. Tests switch the signed-in user with ChatTestSupport.signIn to act as inviter or
 * invitee. Every activity opened through open is torn down in reverse order in close.
 */
package com.fenlatro.simul.view.invite

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.fenlatro.simul.R
import com.fenlatro.simul.chat.ChatTestSupport
import com.fenlatro.simul.chat.ChatTestSupport.shows
import com.fenlatro.simul.chat.ChatTestSupport.texts
import com.fenlatro.simul.chat.ChatTestSupport.waitFor
import com.fenlatro.simul.rc.message.SimulClickableNtfMessage
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.chat.ChatActivity
import com.fenlatro.simul.view.main.MainActivity
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** From chat: an invite notice in a chat opens the invite page, where the invite is answered. */
@RunWith(RobolectricTestRunner::class)
class InviteDetailActivityTest {

    /**
     * Created per test instance; the app's calls go here.
     */
    private val server = ApiStandIn().pointAppHere()
    /**
     * Controllers in the order opened.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun signIn() = ChatTestSupport.signIn("me")

    @After
    fun close() {
        // Reversed so screens opened later are destroyed before those that started them.
        opened.reversed().forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Builds, records and fully sets up the activity.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    /** An invite of u2 ("小林") to me, for event a1; [invite] and [actions] are the parts a case changes. */
    private fun detail(invite: String, actions: String, status: String = "小林约你去现场") = """{
        "invite":{"id":"i1","inviteUserId":"u2","invitedUserId":"me","inviteWord":"一起去吗",$invite},
        "inviteUser":{"id":"u2","nickname":"小林"},"invitedUser":{"id":"me","nickname":"我"},"statusMsg":"$status",
        "activity":{"activity":{"id":"a1","name":"夜场","beginTime":1700000000000,"endTime":1700010000000},
            "venue":{"city":"上海","name":"星光场"}},
        "nextActions":[$actions]}"""

    /**
     * Opens the invite page for the given id, "i1" by default.
     */
    private fun page(id: String = "i1") = open(InviteDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), InviteDetailActivity::class.java).putExtra("invite_id", id))

    /**
     * Each request body parsed as JSON; clone() reads a copy so the body can be read again on
     * later calls.
     */
    private fun sent(path: String) = server.requests("POST", path).map { JSONObject(it.body.clone().readUtf8()) }

    @Test
    fun anInviteNoticeInTheChatOpensTheInviteWhichIsAccepted() {
        server.put("GET", "simulv2/chat/private/info", """{"user":{"id":"u28","nickname":"小林"},"rl":{"followStatus":1}}""")
        // The notice's highlighted text "查看邀请" carries a POPUP navigation to invite i1.
        ChatTestSupport.inHistory(Message.obtain("u28", Conversation.ConversationType.PRIVATE, SimulClickableNtfMessage().apply {
            message = "小林约你去夜场，查看邀请"
            extra = """{"highLights":[{"highLightText":"查看邀请","navigation":{"action":"POPUP","contentId":"i1"}}]}"""
        }))
        // inviteAccepted 0 with an enabled ACCEPTINVITE action gives the not-accepted layout and
        // an accept button.
        server.put("POST", "simulv2/invite/detail", detail("\"inviteAccepted\":0", """{"action":"ACCEPTINVITE","enable":1}"""))
        server.put("POST", "simulv2/invite/update", """{"msg":"已接受"}""")
        server.put("POST", "simulv2/follow/activity", """{"msg":"ok"}""")

        // 消息 tab → the chat with the inviter → a tap on the notice.
        val main = open(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tab_index", 2))
        // tab_index 2 opens the message tab.
        val tab = main.findViewById<View>(R.id.message_container)
        assertTrue(waitFor { shows(tab, "u28") })
        // The conversation row is clicked through its AdapterView, as a real tap would be.
        texts(tab, "u28").first().let { row -> (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) } }
        val chat = open(ChatActivity::class.java, shadowOf(main).nextStartedActivity)
        assertTrue(waitFor { shows(chat.window.decorView, "查看邀请") })
        // Walks up from the text to the view that is a direct child of the list, since
        // performItemClick needs that row.
        val row = generateSequence(texts(chat.window.decorView, "查看邀请").first() as View) { it.parent as? View }
            .first { it.parent is AdapterView<*> }
        (row.parent as AdapterView<*>).let { it.performItemClick(row, it.getPositionForView(row), 0) }
        // This start is read from the application's shadow rather than from the chat activity.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(InviteDetailActivity::class.java.name, started.component!!.className)

        val invite = open(InviteDetailActivity::class.java, started)
        // The venue line joins the venue's city and name.
        assertTrue(waitFor { shows(invite.window.decorView, "小林") && shows(invite.window.decorView, "上海  ·  星光场") })
        assertEquals("i1", sent("simulv2/invite/detail").single().getString("inviteId"))
        assertEquals(View.VISIBLE, invite.findViewById<View>(R.id.not_accept_layout).visibility)

        // Accepting with "I want to go too" ticked: the page shows the answer the reload brings.
        server.put("POST", "simulv2/invite/detail", detail("\"inviteAccepted\":1", "", "你已接受小林的邀请"))
        // The checkbox also sends a follow of the invite's event a1.
        invite.findViewById<CheckBox>(R.id.check_box).isChecked = true
        invite.findViewById<Button>(R.id.action1_button).also { assertEquals("接受邀请", it.text.toString()) }.performClick()
        assertTrue(waitFor { shows(invite.window.decorView, "你已接受小林的邀请") })
        val update = sent("simulv2/invite/update").single()
        assertEquals("i1" to "ACCEPTED", update.getString("inviteId") to update.getString("inviteStatus"))
        assertEquals("a1", sent("simulv2/follow/activity").single().getString("id"))
        // One detail request for the first load and one for the reload after the answer.
        assertEquals(2, server.requests("POST", "simulv2/invite/detail").size)
        assertEquals("已接受", invite.findViewById<TextView>(R.id.invited_1_text).text.toString())
        // Nothing is left to do, so 接受邀请 can't be sent again.
        assertEquals(View.GONE, invite.findViewById<View>(R.id.button_layout).visibility)
    }

    @Test
    fun theInviterRemindsAndTheInviteeConfirmsATicketBoughtElsewhere() {
        // The inviter: 提醒TA购买 sends TICKETREMINDED and shows the server's word.
        ChatTestSupport.signIn("u2")
        // As the inviter u2, a REMINDTICKET action shows as the third button.
        server.put("POST", "simulv2/invite/detail", detail("\"inviteAccepted\":1", """{"action":"REMINDTICKET","enable":1}"""))
        server.put("POST", "simulv2/invite/update", """{"msg":"已提醒对方购票"}""")
        val inviter = page()
        assertTrue(waitFor { inviter.findViewById<Button>(R.id.action3_button).text == "提醒TA购买" })
        inviter.findViewById<Button>(R.id.action3_button).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "已提醒对方购票" })
        // The reminder is sent as TICKETREMINDED.
        assertEquals("TICKETREMINDED", sent("simulv2/invite/update").single().getString("inviteStatus"))

        // The invitee, who can't buy here: 已在别处购买 asks first; 暂不 sends nothing, 确定 sends TICKETED.
        ChatTestSupport.signIn("me")
        // simulTicket 0 gives the "已在别处购买" option for the invitee.
        server.put("POST", "simulv2/invite/detail", detail("\"inviteAccepted\":1", """{"action":"GOTICKET","enable":1,"simulTicket":0}"""))
        val invitee = page()
        val elsewhere = invitee.findViewById<Button>(R.id.action2_button)
        assertTrue(waitFor { elsewhere.text == "已在别处购买" })
        elsewhere.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Still the single update from the inviter's reminder: 暂不 sent nothing.
        assertEquals(1, server.requests("POST", "simulv2/invite/update").size)
        elsewhere.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { server.requests("POST", "simulv2/invite/update").size == 2 })
        // Confirming adds a second update, with status TICKETED.
        assertEquals("TICKETED", sent("simulv2/invite/update")[1].getString("inviteStatus"))
    }

    @Test
    fun aFailedAnswerIsShownAndAPageWithoutAnInviteSaysSo() {
        // A non-success code with a message is shown as a toast.
        server.put("POST", "simulv2/invite/detail", 40404, "邀请不存在", null)
        page("gone")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "邀请不存在" })

        open(InviteDetailActivity::class.java, Intent(RuntimeEnvironment.getApplication(), InviteDetailActivity::class.java))
        // Without an invite_id extra the page toasts "参数缺失".
        assertEquals("参数缺失", ShadowToast.getTextOfLatestToast())
    }
}
