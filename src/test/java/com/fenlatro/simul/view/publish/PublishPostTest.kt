/*
 * Drives PublishPostActivity under Robolectric: loading an event from "activity_id", adding a link
 * and photos, counting characters, and the request body sent to the post endpoint. Each test
 * queues replies, opens the screen through screens.open, acts with type, tap and pick, then reads
 * the recorded requests. A successful publish starts MainActivity with a POST moment. Screens and
 * server are closed after each test.
 */
package com.fenlatro.simul.view.publish

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.nextStarted
import com.fenlatro.simul.view.signin.tap
import com.fenlatro.simul.view.signin.type
import com.fenlatro.simul.view.signin.waitFor
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** A text dynamic tied to an event, from PublishPostActivity with its "activity_id" extra. */
@RunWith(RobolectricTestRunner::class)
class PublishPostTest {

    /**
     * A fresh server per test instance, closed in close().
     */
    private val server = ApiStandIn().pointAppHere()
    private val screens = Screens()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pictures() {
        // Lets Picasso, which loads the event cover, find its context during the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() {
        screens.close()
        server.close()
    }

    @Test
    fun j60ADynamicAboutAnEventIsPostedAndShownOnMain() {
        server.put("GET", "simulv2/activity/info/basic", """{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"}}""")
        server.put("POST", "simulv2/post", """{"post":{"post":{"id":"p1","content":"明天一起去草莓音乐节吧","createTime":1700000000000}}}""")
        val publish = screens.open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java).putExtra("activity_id", "a1"))
        // The event's basic info is fetched once the screen opens, with activityId taken from the
        // "activity_id" extra.
        assertTrue(waitFor { server.requests("GET", "simulv2/activity/info/basic").isNotEmpty() })
        assertEquals("a1", server.requests("GET", "simulv2/activity/info/basic")[0].requestUrl!!.queryParameter("activityId"))

        // "想去" is 2 characters, so the 10-character minimum refuses it.
        publish.type(R.id.moment, "想去")
        publish.tap(R.id.publish)
        assertEquals("请至少输入10个字", ShadowToast.getTextOfLatestToast())

        publish.type(R.id.moment, "明天一起去草莓音乐节吧")
        publish.tap(R.id.publish)
        // The second tap, with 11 characters, publishes and moves to MainActivity.
        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val moment = toMain.getParcelableExtra<Moment>("moment")!!
        assertEquals("POST", moment.type)
        assertEquals(1700000000000L, moment.createTime)
        val body = JSON.parseObject(server.requests("POST", "simulv2/post").single().body.readUtf8())
        assertEquals("a1", body.getString("activityId"))
        assertEquals("明天一起去草莓音乐节吧", body.getString("content"))
        assertEquals("TEXT", body.getString("type"))
    }
    @Test
    fun j60ALinkAndAPickedPhotoGoUpWithTheDynamic() {
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        // The link endpoint turns a URL into a link with id l1 and a title. The title is shown and
        // the id is sent with the post.
        server.put("POST", "link/link", """{"id":"l1","url":"https://music.example/s/1","title":"草莓音乐节歌单"}""")
        server.put("POST", "simulv2/post", """{"post":{"post":{"id":"p2","createTime":1700000000000}}}""")
        val publish = screens.open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java))

        publish.tap(R.id.add_link_btn)
        shadowOf(Looper.getMainLooper()).idle()
        // The add-link sheet is a fragment tagged "add_link". Idling the looper above lets it
        // commit before the lookup.
        val sheet = publish.supportFragmentManager.findFragmentByTag("add_link")!!.requireView()
        sheet.findViewById<EditText>(R.id.link_edit).setText("https://music.example/s/1")
        sheet.findViewById<View>(R.id.add_button).performClick()
        // The title appears only after the link reply arrives, so the test polls.
        assertTrue(waitFor { publish.findViewById<TextView>(R.id.title_text).text == "草莓音乐节歌单" })
        assertEquals("https://music.example/s/1", JSON.parseObject(server.requests("POST", "link/link").single().body.readUtf8()).getString("url"))

        val photo = picked("image/png")
        pick(publish, 0, photo)
        publish.tap(R.id.publish)
        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertEquals("POST", toMain.getParcelableExtra<Moment>("moment")!!.type)
        val body = JSON.parseObject(server.requests("POST", "simulv2/post").single().body.readUtf8())
        assertEquals("IMAGE", body.getString("type"))
        // Links go in the post as objects carrying the id from the link reply.
        assertEquals("l1", body.getJSONArray("links").getJSONObject(0).getString("id"))
        assertArrayEquals(File(photo.path).readBytes(), server.uploaded(body.getString("keys")))
    }

    @Test
    fun aPhotoTakenOffAFullSetBringsTheAddTileBack() {
        val publish = screens.open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java))
        // Nine photos, a full set, picked in one call.
        pick(publish, 0, *Array(9) { picked("image/png") })
        val media = publish.findViewById<RecyclerView>(R.id.recycler_view)
        // Laying out at 1080x3000 lets all nine rows get view holders.
        media.measure(0, 0); media.layout(0, 0, 1080, 3000)
        // Counts insertions and removals from the adapter's notifications, starting at 9 items.
        var told = media.adapter!!.itemCount
        media.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
        })
        media.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteButton).performClick()
        // A result of 9 means the reported removals and insertions balance out: the deleted photo
        // goes and the add tile comes back, which leaves eight photos plus the tile.
        assertEquals(9, told)
        media.measure(0, 0); media.layout(0, 0, 1080, 3000)
        // After a fresh layout, position 8 is the add tile, whose delete button is hidden.
        assertEquals(View.GONE, media.findViewHolderForAdapterPosition(8)!!.itemView.findViewById<View>(R.id.deleteButton).visibility)
    }

    @Test
    fun aRemovedEventIsLeftOffTheDynamic() {
        server.put("GET", "simulv2/activity/info/basic", """{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"}}""")
        server.put("POST", "simulv2/post", """{"post":{"post":{"id":"p3","createTime":1700000000000}}}""")
        val publish = screens.open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java).putExtra("activity_id", "a1"))
        // The event row becomes visible only after its basic info loads.
        assertTrue(waitFor { publish.findViewById<View>(R.id.activity_layout).visibility == View.VISIBLE })
        publish.tap(R.id.remove_activity_image)
        publish.type(R.id.moment, "明天一起去草莓音乐节吧")
        publish.tap(R.id.publish)
        assertEquals(MainActivity::class.java.name, nextStarted(publish)!!.component!!.className)
        // Once the event is removed, the body has no activityId, so getString returns null.
        assertEquals(null, JSON.parseObject(server.requests("POST", "simulv2/post").single().body.readUtf8()).getString("activityId"))
    }

    @Test
    fun anEmojiWithItsSkinToneCountsOnceTowardTheTenCharacters() {
        val publish = screens.open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java))
        // Eight Chinese characters followed by four UTF-16 units that form one emoji with its skin
        // tone.
        publish.type(R.id.moment, "明天一起去草莓节\uD83D\uDC4D\uD83C\uDFFD")
        // The emoji counts as one character, so the counter shows 8 + 1 = 9 rather than the 12
        // UTF-16 units of the string.
        assertEquals("9", publish.findViewById<TextView>(R.id.textNumberTipsText).text.toString())
        publish.tap(R.id.publish)
        // 9 is still below the minimum of 10, so the post is refused and nothing is sent.
        assertEquals("请至少输入10个字", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/post").isEmpty())
    }
}
