/*
 * Opens a topic feed holding a single moment and follows two links out of its row: a post's web
 * link into MomentLinkActivity and a 同感 item's "more" into UserSimulMomentsActivity. feedRow
 * registers the one-item feed, builds the topic screen and waits for the first row. Each target
 * screen is then built by hand from the recorded intent, and its title, loaded URL or request body
 * is checked.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.home.moment.MomentLinkActivity
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.texts
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import com.fenlatro.simul.view.user.UserSimulMomentsActivity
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

/** A moment's web link, and the moments a user has 同感-ed, both opened from a feed row. */
@RunWith(RobolectricTestRunner::class)
class FeedLinksTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    /** The topic feed with this one moment; returns its row and the activity. */
    private fun feedRow(moment: String): Pair<HashTagMomentActivity, View> {
        server.put("POST", "simulv2/moment/list/hashtag", """{"pageInfo":{"size":1},"items":[$moment]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        val list = topic.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { list.childCount > 0 })
        return topic to list.getChildAt(0)
    }

    @Test
    fun aPostsLinkOpensInTheLinkScreen() {
        // Inserts a links array just before the "simul" key of momentJson's output. The link has
        // both url and shortUrl, and the link screen is expected to load shortUrl.
        val post = momentJson("POST", "p1", "分享一首歌").replace("\"simul\":",
            """"links":[{"id":"l1","title":"新歌首发","url":"https://music.example/s/1","shortUrl":"https://s.example/l1","type":"WEB"}],"simul":""")
        val (topic, row) = feedRow(post)
        row.findViewById<View>(R.id.linkLayout).performClick()
        val opened = shadowOf(topic).nextStartedActivity
        assertEquals(MomentLinkActivity::class.java.name, opened.component!!.className)

        val page = Robolectric.buildActivity(MomentLinkActivity::class.java, opened).setup().get()
        // The link's title becomes the toolbar title.
        assertEquals("新歌首发", page.findViewById<Toolbar>(R.id.tool_bar).title)
        assertEquals("https://s.example/l1", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun aUsers同感RowOpensTheMomentsTheyGave同感() {
        // A SIMUL item in which u3 gave 同感 to u2's feeling. The feeling object is cut out of
        // momentJson's output: substringAfter keeps everything after the "feeling" key, and
        // dropLast(1) removes the outer closing brace, so this only works while the feeling object
        // is the last field of that output.
        val simul = """{"type":"SIMUL","createTime":1700000000000,"simul":{"type":"FEELING","user":{"id":"u3","nickname":"阿南"},
            "simuledUser":{"id":"u2","nickname":"小北"},"simuledFeeling":${momentJson("FEELING", "f1", "x").substringAfter("\"feeling\":").dropLast(1)},
            "st":{"simulItemCount":2}}}"""
        val (topic, row) = feedRow(simul)
        row.findViewById<View>(R.id.moreText).performClick()
        val opened = shadowOf(topic).nextStartedActivity
        assertEquals(UserSimulMomentsActivity::class.java.name, opened.component!!.className)

        // Registered before the page is built, because the page requests its list during setup.
        server.put("POST", "simulv2/moment/list/simul",
            """{"pageInfo":{"size":1},"items":[${momentJson("POST", "p9", "阿南同感过的动态")}]}""")
        val page = Robolectric.buildActivity(UserSimulMomentsActivity::class.java, opened).setup().get()
        // The title is made from the giver's nickname.
        assertEquals("阿南的同感", page.findViewById<Toolbar>(R.id.tool_bar).title)
        assertTrue(waitFor { texts(page).any { it.contains("阿南同感过的动态") } })
        val body = server.requests("POST", "simulv2/moment/list/simul").single().body.readUtf8()
        // The list request carries the giver's id and the SIMUL item's createTime, which can only
        // reach it through the intent.
        assertTrue(body, body.contains("\"u3\"") && body.contains("1700000000000"))
    }
}
