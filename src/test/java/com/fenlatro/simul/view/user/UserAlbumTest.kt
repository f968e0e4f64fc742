package com.fenlatro.simul.view.user

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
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
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** J49 a user's album and biu, who biu-ed me; J53 a user's medals. */
@RunWith(RobolectricTestRunner::class)
class UserAlbumTest {

    private val server = ApiStandIn().pointAppHere()
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
    }

    @After
    fun close() {
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit): T {
        val controller = Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply(extras))
        started.add(controller)
        return controller.setup().get()
    }

    private fun firstRow(list: RecyclerView): View {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun aUsersMedalsShowTheirCountAndOpenWhatTheyPointAt() {
        server.put("POST", "simulv2/user/medal/list", """{"pageInfo":{"hasNextPage":0},"st":{"totalMedalCount":2},"items":[
            {"ui":{"title":{"text":"现场达人"},"thumbnail":{"url":"https://img.example/medal-1.png"}},
             "navigationSuite":{"viewNavigation":{"toPage":"USER","contentId":"u2"}}},
            {"ui":{"title":{"text":"夜猫子"}}}]}""")
        val page = start(MedalListActivity::class.java) { putExtra("user_id", "u2") }

        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the medals") { list.adapter!!.itemCount == 2 }
        assertEquals("TA一共获得 2枚勋章", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("u2", JSONObject(server.requests("POST", "simulv2/user/medal/list").single().body.readUtf8())
            .getJSONObject("params").getString("userId"))
        val row = firstRow(list)
        assertEquals("现场达人", row.findViewById<TextView>(R.id.medal_title).text.toString())
        row.performClick()
        assertEquals("u2", shadowOf(page).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun medalsThatFailOrHaveNoUserShowWhy() {
        val noUser = start(MedalListActivity::class.java) {}
        assertEquals("参数缺失", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/user/medal/list").isEmpty())

        server.put("POST", "simulv2/user/medal/list", 500, "勋章维护中", null)
        val page = start(MedalListActivity::class.java) { putExtra("user_id", "u2") }
        until("the error") { ShadowToast.getTextOfLatestToast() == "勋章维护中" }
        assertEquals("勋章", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(noUser.findViewById<View>(R.id.empty_view).visibility != View.VISIBLE)
    }

    @Test
    fun whoBiuedMeOpensTheirPages() {
        server.put("POST", "simulv2/user/biu/list", """{"pageInfo":{"hasNextPage":0},"items":[
            {"ui":{"title":{"text":"小红"},"subTitle":{"text":"biu 了你 3 次"}},
             "navigationSuite":{"viewNavigation":{"toPage":"USER","contentId":"u2"}}}]}""")
        val page = start(BiuUsersActivity::class.java) { putExtra("user_id", "u1") }

        assertEquals("biu～biu～biu～！", page.findViewById<Toolbar>(R.id.common_toolbar).title)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the users") { list.adapter!!.itemCount == 1 }
        val row = firstRow(list)
        assertEquals("biu 了你 3 次", row.findViewById<TextView>(R.id.template_sub_title).text.toString())
        row.performClick()
        assertEquals("u2", shadowOf(page).nextStartedActivity.getStringExtra("user_id"))
    }

    private fun media(n: Int) = Media("m$n", "IMAGE", "https://img.example/album-$n.jpg", null, orientation = null)

    @Test
    fun quickBiusOnAnAlbumAreSentOnceAsTheDaysTotal() {
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","nickname":"小红"},"rl":{"biuDailyVal":2}}""")
        server.put("POST", "simulv2/user/biu", """{"msg":"ok"}""")
        val album = start(UserAlbumActivity::class.java) {
            putExtra("user_id", "u2").putExtra("position", 1).putExtra("thumbnail", media(2))
                .putParcelableArrayListExtra("thumbnails", arrayListOf(media(1), media(2)))
        }

        assertEquals("2/2", album.findViewById<TextView>(R.id.index_text).text.toString())
        until("the day's biu count") { album.biuCount == 2 }
        val biu = album.findViewById<View>(R.id.biu_button)
        repeat(3) { biu.performClick() }
        assertEquals("+5", album.findViewById<TextView>(R.id.biu_count_text).text.toString())
        until("the send") { server.requests("POST", "simulv2/user/biu").isNotEmpty() }
        val sent = JSONObject(server.requests("POST", "simulv2/user/biu").single().body.readUtf8())
        assertEquals("u2", sent.getString("userId"))
        assertEquals(5, sent.getInt("count"))
        until("the profile reloaded") { server.requests("GET", "simulv2/user").size == 2 }
    }

    @Test
    fun theTwentiethBiuIsTheDaysLastAndMyOwnAlbumHasNoBiu() {
        server.put("GET", "simulv2/user", """{"user":{"id":"u2"},"rl":{"biuDailyVal":20}}""")
        val album = start(UserAlbumActivity::class.java) { putExtra("user_id", "u2") }
        until("the day's biu count") { album.biuCount == 20 }
        album.findViewById<View>(R.id.biu_button).performClick()
        assertEquals("今天对TA的biu已经用完啦\uD83D\uDC36", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(server.requests("POST", "simulv2/user/biu").isEmpty())

        val mine = start(UserAlbumActivity::class.java) { putExtra("user_id", "u1") }
        assertEquals(View.GONE, mine.findViewById<View>(R.id.biu_container).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.index_text).visibility)
        assertEquals(1, server.requests("GET", "simulv2/user").size)
    }
}
