/*
 * Drives sharing from the topic feed. shareSheet serves one moment for the hashtag list, opens
 * HashTagMomentActivity, taps the first row's badge icon and waits until the feed fragment's child
 * manager holds a showing dialog tagged share. One test follows the image card into
 * ShareMomentActivity and then checks the share record posted to the server; the other checks the
 * message handed to WeChat. JUnit makes a new instance, and so a new server, for each test; the
 * user is signed in before each test and the server is closed after it.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.common.ShareMomentActivity
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import com.fenlatro.simul.view.signin.sentToWeChat
import com.fenlatro.simul.view.signin.weChatInstalled
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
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

/** Sharing a moment of the feed: the WeChat card and the image card. */
@RunWith(RobolectricTestRunner::class)
class ShareMomentTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    /** Opens the topic feed holding [post] and its row's share sheet. */
    private fun shareSheet(post: String): Pair<HashTagMomentActivity, DialogFragment> {
        // The list holds one item, so the row at position 0 is this moment.
        server.put("POST", "simulv2/moment/list/hashtag", """{"pageInfo":{"size":1},"items":[$post]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        val list = topic.findViewById<RecyclerView>(R.id.recycler_view)
        // Fails the test if no row appears within the 8 s that waitFor allows.
        assertTrue(waitFor { list.childCount > 0 })
        list.getChildAt(0).findViewById<View>(R.id.badgeIcon).performClick()

        // single() fails unless the activity holds exactly one fragment: the feed, which owns the
        // sheet.
        val feed = topic.supportFragmentManager.fragments.single()
        lateinit var sheet: DialogFragment
        // The sheet is captured inside the wait and returned only once its dialog exists, since
        // showing a DialogFragment goes through a pending fragment transaction.
        assertTrue(waitFor { (feed.childFragmentManager.findFragmentByTag("share") as? DialogFragment)?.also { sheet = it }?.dialog != null })
        return topic to sheet
    }

    @Test
    fun theShareSheetRecordsAWeChatShareAndOpensTheImageCard() {
        // The nickname occurs once in a POST moment, so this gives the author an avatar served by
        // the test server.
        val post = momentJson("POST", "p1", "分享这场演出").replace("\"nickname\":\"小北\"",
            "\"nickname\":\"小北\",\"avatarUrl\":\"${server.url()}a.jpg\"")
        val (topic, sheet) = shareSheet(post)
        assertEquals("分享这条动态", sheet.dialog!!.findViewById<TextView>(R.id.title).text)


        sheet.dialog!!.findViewById<View>(R.id.create_image_layout).performClick()
        lateinit var cards: DialogFragment
        // The image-card dialog is a child of the sheet, under the tag moment_share.
        assertTrue(waitFor { (sheet.childFragmentManager.findFragmentByTag("moment_share") as? DialogFragment)?.also { cards = it }?.dialog != null })
        val tips = cards.dialog!!.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { tips.childCount > 0 })
        tips.getChildAt(0).performClick()
        // nextStartedActivity takes the intent off the queue, so any later check sees only newer
        // starts.
        val opened = shadowOf(topic).nextStartedActivity
        assertEquals(ShareMomentActivity::class.java.name, opened.component!!.className)
        assertEquals("p1", opened.getParcelableExtra<Moment>("moment")!!.post!!.post!!.id)

        sheet.dialog!!.findViewById<View>(R.id.share_to_friend_layout).performClick()
        // The share record is posted asynchronously, so the request is awaited before its body is
        // read; if the check fails, the body is printed as its message.
        assertTrue(waitFor { server.requests("POST", "simulv2/st/share").isNotEmpty() })
        val body = server.requests("POST", "simulv2/st/share").single().body.readUtf8()
        assertTrue(body, body.contains("\"p1\"") && body.contains("WXCHAT") && body.contains("SHARE"))
    }

    @Test
    fun aTextPostWithoutAnAvatarIsSentToAWeChatFriendWithTheLogo() {
        weChatInstalled()
        val (_, sheet) = shareSheet(momentJson("POST", "p1", "分享这场演出"))
        sheet.dialog!!.findViewById<View>(R.id.share_to_friend_layout).performClick()
        // Waits until the sheet has been removed before reading what was sent to WeChat.
        assertTrue(waitFor { !sheet.isAdded })
        val card = sentToWeChat()
        // The card goes to a single chat session and takes the post's text as its title.
        assertEquals(SendMessageToWX.Req.WXSceneSession, card.scene)
        assertEquals("分享这场演出", card.message.title)
        // This post has no avatarUrl, yet the thumbnail must still hold bytes.
        assertTrue(card.message.thumbData.isNotEmpty())
    }
}
