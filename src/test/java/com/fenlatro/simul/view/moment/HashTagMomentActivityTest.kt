/*
 * Covers a #topic feed and the 同感 tap on its first row: the request that loads the feed, the
 * simulv2/simul body a tap sends, the toast at the user's cap, and the signed-out redirect.
 * openTopic registers a one-moment feed whose current 同感 count is simulVal and waits until its
 * text shows. Each test first sets the signed-in state with MomentTesting.host, since openTopic
 * itself does not.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.os.Looper
import java.util.concurrent.TimeUnit
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
import com.fenlatro.simul.view.moment.MomentTesting.texts
import com.fenlatro.simul.view.moment.MomentTesting.waitFor
import com.fenlatro.simul.view.signin.SignInActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import app.storage.SimulDataPrefs

/** A #topic feed, and giving a moment of it 同感. */
@RunWith(RobolectricTestRunner::class)
class HashTagMomentActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @After
    fun close() = server.close()

    /**
     * simulVal is the moment's current 同感 count, passed to momentJson; it defaults to 0.
     */
    private fun openTopic(simulVal: Int = 0): HashTagMomentActivity {
        server.put("POST", "simulv2/moment/list/hashtag",
            """{"pageInfo":{"size":1},"items":[${momentJson("FEELING", "f1", "一起唱到最后一首", simulVal)}]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        assertTrue(waitFor { texts(topic).any { it.contains("一起唱到最后一首") } })
        return topic
    }

    /**
     * The first child of the list, which is valid only after openTopic has waited for the row.
     */
    private fun firstRow(topic: HashTagMomentActivity): View =
        topic.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)

    @Test
    fun theTopicsMomentsShowAndATapGivesTheFirstOne同感() {
        MomentTesting.host(signedIn = true)
        val topic = openTopic()
        // The toolbar title is the topic name with a leading "#".
        assertEquals("#夏夜", topic.findViewById<Toolbar>(R.id.tool_bar).title)
        assertTrue(server.requests("POST", "simulv2/moment/list/hashtag").single().body.readUtf8().contains("\"h1\""))

        firstRow(topic).findViewById<View>(R.id.favoriteIcon).performClick()
        assertTrue(waitFor { server.requests("POST", "simulv2/simul").isNotEmpty() })
        val body = server.requests("POST", "simulv2/simul").single().body.readUtf8()
        // From a count of 0, one tap sends curSimulVal 1 along with the moment's id and type.
        assertTrue(body, body.contains("\"f1\"") && body.contains("FEELING") && body.contains("\"curSimulVal\":1"))
    }

    @Test
    fun atTheUsersCapATapCountsNoFurtherAndSaysSo() {
        MomentTesting.host(signedIn = true)
        // The cap is read from this SimulDataPrefs key; the moment already stands at 3.
        SimulDataPrefs.put("user.privilege.maxSimulVal", "3")
        val topic = openTopic(simulVal = 3)
        // The limit is said at most once per quick succession of taps (NetworkUtil.isFastClick, static).
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES)
        firstRow(topic).findViewById<View>(R.id.favoriteIcon).performClick()
        // At the cap, the tap shows the limit toast but still sends a request, with the count held
        // at 3 rather than 4.
        assertEquals("已对此累计同感3次了哦\n目前已达到您的上限", ShadowToast.getTextOfLatestToast())
        assertTrue(waitFor { server.requests("POST", "simulv2/simul").isNotEmpty() })
        val body = server.requests("POST", "simulv2/simul").single().body.readUtf8()
        assertTrue(body, body.contains("\"curSimulVal\":3"))
    }

    @Test
    fun withoutAnAccountTheTapOpensSignIn() {
        // Signed out, the tap opens sign-in and sends nothing.
        MomentTesting.host(signedIn = false)
        val topic = openTopic()
        firstRow(topic).findViewById<View>(R.id.favoriteIcon).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(topic).nextStartedActivity.component!!.className)
        assertTrue(server.requests("POST", "simulv2/simul").isEmpty())
    }
}
