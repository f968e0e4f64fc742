/*
 * Drives the tag-choosing screens under Robolectric against a local ApiStandIn server. Each test
 * first registers canned answers with server.put, then opens a screen, taps views, and checks
 * toasts, enabled states and the recorded request bodies. The tags() helper builds the JSON list
 * that both the onboarding screen and the home dialog read, and it gives a tag named X the id
 * "id-X", so assertions can match sent ids to names. Answers come back off the main thread, so any
 * check that follows a request goes through waitFor.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.event.TagChangeEvent
import app.moment.feed.TagSelectDialog
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.PicassoProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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

/** Interest tags, at onboarding (SelectTagActivity) and from the home tab (TagSelectDialog). */
@RunWith(RobolectricTestRunner::class)
class SelectTagTest {

    /**
     * Each test instance gets its own server. pointAppHere returns that same object, so it both
     * takes the put answers and records the requests the app makes.
     */
    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pictures() {
        // Registers PicassoProvider under the app's authority before every test, because each
        // Robolectric test runs with a new application and screens bind pictures as they open.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Every entry is unselected (selected 0). For example, tags("A", "B") gives two objects with
     * ids id-A and id-B. joinToString adds the brackets and commas, so passing no names gives [].
     */
    private fun tags(vararg names: String) =
        names.joinToString(",", "[", "]") { """{"tag":{"id":"id-$it","name":"$it"},"rl":{"selected":0}}""" }

    @Test
    fun j07PickThreeTagsAndGoOn() {
        // Four unselected tags become four tabs. The feelings route answers the content request
        // for whichever tab is current.
        server.put("GET", "simulv2/tag/manage", """{"unselected":${tags("摇滚", "民谣", "电子", "爵士")}}""")
        server.put("GET", "simulv2/tag/feelings", """[{"id":"f1","content":"现场太好了","type":"IMAGE","media":[]}]""")
        server.put("POST", "simulv2/personal/tags", """{"result":true,"msg":"ok"}""")
        val select = open<SelectTagActivity>(Intent(app, SelectTagActivity::class.java))
        val tabs = select.findViewById<TabLayout>(R.id.tab_layout)
        assertTrue(waitFor { tabs.tabCount == 4 })
        assertEquals("摇滚", tabs.getTabAt(0)!!.text)
        // The first tab's content is requested with that tab's id as the tagId query parameter.
        assertTrue(waitFor { server.requests("GET", "simulv2/tag/feelings").isNotEmpty() })
        assertEquals("id-摇滚", server.requests("GET", "simulv2/tag/feelings")[0].requestUrl!!.queryParameter("tagId"))

        // Each toggle tap picks the current tag and moves on one tab. After two taps the position
        // is 2 and two tags are picked, one short of what enables submit.
        select.tap(R.id.toggle_button)
        select.tap(R.id.toggle_button)
        assertEquals(2, tabs.selectedTabPosition)
        assertFalse(select.findViewById<View>(R.id.submit).isEnabled)
        // performClick runs the listener even on a disabled view, so this tap shows that the count
        // check raises the toast before any request is made.
        select.tap(R.id.submit)
        assertEquals("请至少选择三个", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/personal/tags").isEmpty())

        select.tap(R.id.toggle_button)
        assertTrue(select.findViewById<View>(R.id.submit).isEnabled)
        select.tap(R.id.submit)
        assertEquals(MainActivity::class.java.name, nextStarted(select)!!.component!!.className)
        // single() also proves that exactly one save went out. Names and ids are both sent in the
        // order the tags were picked.
        val body = JSON.parseObject(server.requests("POST", "simulv2/personal/tags").single().body.readUtf8())
        assertEquals(listOf("摇滚", "民谣", "电子"), body.getJSONArray("tags").toList())
        assertEquals(listOf("id-摇滚", "id-民谣", "id-电子"), body.getJSONArray("tagIds").toList())
        assertTrue(select.isFinishing)
    }

    /**
     * Collects TagChangeEvents from the default EventBus, so the dialog test can wait for the
     * announcement that follows a successful save.
     */
    class Changes { val seen = mutableListOf<TagChangeEvent>(); @Subscribe fun on(e: TagChangeEvent) { seen.add(e) } }

    @Test
    fun theHomeTagDialogNeedsThreeSavesAndRetriesAfterAFailure() {
        server.put("GET", "simulv2/tag/manage", """{"selected":${tags("摇滚", "民谣")},"unselected":${tags("电子")}}""")
        // The first save fails with status 500 and a message. This checks that the dialog shows
        // the server's message and lets OK be pressed again.
        server.put("POST", "simulv2/personal/tags", 500, "保存失败", null)
        // MainActivity loads its home tab as it opens. Giving those routes empty answers keeps
        // failure toasts from replacing the ones checked below.
        server.emptyHome()
        val changes = Changes().also { EventBus.getDefault().register(it) }
        val main = open<MainActivity>(Intent(app, MainActivity::class.java))
        val dialog = TagSelectDialog.TagManageDialog.newInstance()
        dialog.show(main.supportFragmentManager, "tags")
        // This is a lambda rather than a value, because the dialog's view exists only after the
        // fragment transaction has run on the main looper.
        val view = { dialog.requireView() }
        // Two tags arrive already selected, so the count starts at 2 and OK is refused until a
        // third is picked.
        assertTrue(waitFor { view().findViewById<TextView>(R.id.selected_count_text).text == "已选 2" })
        val ok = view().findViewById<TextView>(R.id.ok_text)
        ok.performClick()
        assertEquals("请至少选择三个", ShadowToast.getTextOfLatestToast())

        val unselected = view().findViewById<RecyclerView>(R.id.recycler_view2)
        // The unselected list's rows exist only after a layout pass, which the looper runs inside
        // waitFor bring about.
        assertTrue(waitFor { unselected.findViewHolderForAdapterPosition(0) != null })
        unselected.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("已选 3", view().findViewById<TextView>(R.id.selected_count_text).text.toString())
        ok.performClick()
        // OK is disabled while the save is in flight and is enabled again once the failure
        // arrives.
        assertFalse(ok.isEnabled)
        assertTrue(waitFor { ok.isEnabled })
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())

        // Putting the same route again replaces the failing answer, so the next tap succeeds.
        server.put("POST", "simulv2/personal/tags", """{"result":true,"msg":"ok"}""")
        ok.performClick()
        assertTrue(waitFor { changes.seen.isNotEmpty() })
        assertFalse(dialog.isAdded)
        val body = JSON.parseObject(server.requests("POST", "simulv2/personal/tags").last().body.readUtf8())
        // The already-selected ids come first, followed by the newly picked one.
        assertEquals(listOf("id-摇滚", "id-民谣", "id-电子"), body.getJSONArray("tagIds").toList())
        // The default EventBus lives for the whole process, so the collector is unregistered to
        // keep it out of later tests.
        EventBus.getDefault().unregister(changes)
    }

    @Test
    fun theToggleDoesNothingWhileThereIsNoTag() {
        server.put("GET", "simulv2/tag/manage", """{"unselected":[]}""")
        val select = open<SelectTagActivity>(Intent(app, SelectTagActivity::class.java))
        // Waiting for the manage request means the toggle is tapped after the empty answer has
        // arrived, not while the screen is still loading.
        assertTrue(waitFor { server.requests("GET", "simulv2/tag/manage").isNotEmpty() })
        select.tap(R.id.toggle_button)
        assertFalse(select.findViewById<View>(R.id.submit).isEnabled)
    }
}
