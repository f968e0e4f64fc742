/*
 * Tests two screens of a professional account. BAreaSetActivity edits an area title and
 * introduction and posts them to simulv2/personal/barea. ContributeListActivity posts to
 * simulv2/grow/contribute and lists users ranked by contribution. The @Before hook stores an
 * account of type 1 with entityId a1 and sets up PicassoProvider. Tests give the server canned
 * answers, trigger the save menu or open the list, poll with waitFor, and then check request
 * bodies, finishing state and toasts.
 */
package com.fenlatro.simul.view.main.profile

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiEditText
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Barea
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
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
import java.util.concurrent.TimeUnit

/** The area intro and the gravity contribution ranking of a professional account. */
@RunWith(RobolectricTestRunner::class)
class ProAreaTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedInAsArtist() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Only user_info is stored, and the ranking request sends this account's id u1 as userId.
        LoginAccountPrefs.put("user_info", """{"id":"u1","type":1,"entityId":"a1","nickname":"乐队"}""")
    }

    @After
    fun close() = server.close()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * The screen opens with an existing Barea whose title and introduction prefill the two edit
     * fields.
     */
    private fun areaSet() = Robolectric.buildActivity(BAreaSetActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BAreaSetActivity::class.java)
            .putExtra("b_area", Barea("旧名", "旧简介"))).setup().get()

    /**
     * Runs the toolbar's edit_menu item as if tapped; this is the save action.
     */
    private fun save(activity: BAreaSetActivity) =
        activity.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.edit_menu, 0)

    @Test
    fun editTheAreaIntroSendsItAndCloses() {
        server.put("POST", "simulv2/personal/barea", """{"msg":"ok"}""")
        val activity = areaSet()
        assertEquals("旧名", activity.findViewById<EmojiEditText>(R.id.title_edit).text.toString())
        activity.findViewById<EmojiEditText>(R.id.title_edit).setText("新名")
        // The counter shows characters typed against a limit of 15: 新名 has two characters, giving
        // 2/15.
        assertEquals("2/15", activity.findViewById<TextView>(R.id.title_limit_text).text)
        save(activity)
        waitFor { activity.isFinishing }

        val body = server.requests("POST", "simulv2/personal/barea").single().body.readUtf8()
        // The unchanged introduction is sent along with the new title.
        assertTrue(body, body.contains("\"title\":\"新名\"") && body.contains("\"introduction\":\"旧简介\""))
        assertTrue(activity.isFinishing)
        assertEquals("更新b端专区信息成功！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyFieldSendsNothingAndAFailedAnswerKeepsTheScreen() {
        val activity = areaSet()
        activity.findViewById<EmojiEditText>(R.id.introduction_edit).setText("")
        save(activity)
        // An empty field is refused before any request is made: the toast is checked without
        // waiting, and no POST is recorded.
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/personal/barea").isEmpty())

        server.put("POST", "simulv2/personal/barea", 500, "标题含敏感词", null)
        activity.findViewById<EmojiEditText>(R.id.introduction_edit).setText("简介")
        save(activity)
        // A 500 answer shows its message as a toast, and the screen stays open.
        waitFor { ShadowToast.showedToast("标题含敏感词") }
        assertTrue(ShadowToast.showedToast("标题含敏感词"))
        assertFalse(activity.isFinishing)
    }

    /**
     * Two ranked users: the first has value 120 and an honorTitle, and the second has no
     * honorTitle.
     */
    private val contributors = """{"pageInfo":{"hasNextPage":0,"size":2},"items":[
        {"user":{"user":{"id":"u7","nickname":"小明","type":0,"vipLevel":1}},"contribute":{"contributeVal":120,"honorTitle":"铁粉"}},
        {"user":{"user":{"id":"u8","nickname":"小红","type":0}},"contribute":{"contributeVal":80}}]}"""

    @Test
    fun theRankingListsMyContributorsInOrder() {
        server.put("POST", "simulv2/grow/contribute", contributors)
        val activity = Robolectric.buildActivity(ContributeListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Three items for two users means position 0 is not a contributor, so the first ranked
        // user sits at position 1 and shows order 1.
        waitFor { list.adapter!!.itemCount == 3 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)

        val body = server.requests("POST", "simulv2/grow/contribute").single().body.readUtf8()
        assertTrue(body, body.contains("\"userId\":\"u1\""))
        val first = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("1", first.findViewById<TextView>(R.id.order_text).text)
        assertEquals("小明", first.findViewById<TextView>(R.id.name_text).text)
        assertEquals("120", first.findViewById<TextView>(R.id.contribute_text).text)
        assertEquals("铁粉", first.findViewById<TextView>(R.id.honor_title_text).text)
        val second = list.findViewHolderForAdapterPosition(2)!!.itemView
        // A missing honorTitle hides its label.
        assertEquals(android.view.View.GONE, second.findViewById<TextView>(R.id.honor_title_text).visibility)
    }

    @Test
    fun aFailedRankingShowsTheMessage() {
        server.put("POST", "simulv2/grow/contribute", 500, "服务繁忙", null)
        val activity = Robolectric.buildActivity(ContributeListActivity::class.java).setup().get()
        waitFor { ShadowToast.showedToast("服务繁忙") }
        assertTrue(ShadowToast.showedToast("服务繁忙"))
        // After a failure the adapter still holds one item, the same count as the non-contributor
        // row at position 0 when the ranking loads.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }
}
