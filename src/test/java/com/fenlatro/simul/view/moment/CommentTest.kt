/*
 * Walks from a topic feed to a moment's comment sheet and on to the comment composer. Tapping a
 * row's comment count should show a DialogFragment tagged "comment" in the feed fragment's child
 * manager, which loads comments for f1. Its send button opens a CommentDialog under the same tag
 * in the sheet's own child manager. An empty comment is refused without a request, and a sent one
 * should appear in the sheet from the reply to simulv2/comment.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.share.dialog.CommentDialog
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.texts
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The comment sheet of a moment in the feed, and writing a comment. */
@RunWith(RobolectricTestRunner::class)
class CommentTest {

    /**
     * A new server per test instance, closed after each test.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    @Test
    fun theSheetListsCommentsRefusesAnEmptyOneAndSendsAComment() {
        // The topic feed holds one FEELING moment, f1.
        server.put("POST", "simulv2/moment/list/hashtag",
            """{"pageInfo":{"size":1},"items":[${momentJson("FEELING", "f1", "一起唱到最后一首")}]}""")
        // One existing comment on f1, which the sheet should show.
        server.put("POST", "simulv2/comment/list", """{"pageInfo":{"size":1},"items":[{"createTime":1700000000000,
            "comment":{"id":"c1","createTime":1700000000000,"contentId":"f1","contentType":"FEELING","text":"我也在现场"},"user":{"id":"u3","nickname":"阿南"}}]}""")
        // Reply to the new comment, echoing it back as c2 so the sheet can list it.
        server.put("POST", "simulv2/comment", """{"createTime":1700000001000,
            "comment":{"id":"c2","createTime":1700000001000,"contentId":"f1","contentType":"FEELING","text":"太好听了"},"user":{"id":"u1","nickname":"我"}}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        assertTrue(waitFor { topic.findViewById<RecyclerView>(R.id.recycler_view).childCount > 0 })

        topic.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)
            .findViewById<View>(R.id.commentCountText).performClick()
        // single() makes sure the activity holds exactly one fragment, the feed.
        val feed = topic.supportFragmentManager.fragments.single()
        lateinit var sheet: DialogFragment
        // Waits until the sheet's dialog exists and its views show the loaded comment, capturing
        // the sheet on the way.
        assertTrue(waitFor {
            (feed.childFragmentManager.findFragmentByTag("comment") as? DialogFragment)?.also { sheet = it }
                ?.dialog?.let { texts(it.window!!.decorView).contains("我也在现场") } == true
        })
        // The list request has to name the moment id.
        assertTrue(server.requests("POST", "simulv2/comment/list").single().body.readUtf8().contains("\"f1\""))

        sheet.dialog!!.findViewById<Button>(R.id.send_button).performClick()
        lateinit var composer: CommentDialog
        // The composer is looked up in the sheet's child fragment manager, not the feed's, under
        // the same tag.
        assertTrue(waitFor { (sheet.childFragmentManager.findFragmentByTag("comment") as? CommentDialog)?.also { composer = it }?.dialog != null })
        composer.dialog!!.findViewById<Button>(R.id.send_btn).performClick()
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/comment").isEmpty())

        composer.dialog!!.findViewById<EditText>(R.id.input_view).setText("太好听了")
        composer.dialog!!.findViewById<Button>(R.id.send_btn).performClick()
        assertTrue(waitFor { server.requests("POST", "simulv2/comment").isNotEmpty() })
        val body = server.requests("POST", "simulv2/comment").single().body.readUtf8()
        // The sent body must carry the text, the moment id f1 and also "a1".
        assertTrue(body, body.contains("太好听了") && body.contains("\"f1\"") && body.contains("\"a1\""))
        // After the reply, the new comment is shown in the still-open sheet.
        assertTrue(waitFor { texts(sheet.dialog!!.window!!.decorView).contains("太好听了") })
    }
}
