/*
 * Covers the "more" sheet of a feed row, opened through the row's share icon. For a moment written
 * by u1 the sheet hides report and offers delete, confirmed through an AlertDialog. For another
 * author's moment it hides delete, sends a report with the reason picked from a list dialog, and
 * sends an un-同感 after confirmation. moreSheet builds the topic feed, waits for one row per
 * moment, and returns the DialogFragment tagged "more_opt" in the feed's child manager once its
 * dialog exists.
 */
package com.fenlatro.simul.view.moment

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.moment.MomentTesting.momentJson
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
import org.robolectric.shadows.ShadowDialog

/** The "more" sheet of a moment in the feed: delete my own, report or un-同感 another's. */
@RunWith(RobolectricTestRunner::class)
class MomentActionTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signIn() = MomentTesting.host(signedIn = true)

    @After
    fun close() = server.close()

    /** Opens the topic feed with these moments and the "more" sheet of row [row]. */
    private fun moreSheet(row: Int, vararg moments: String): DialogFragment {
        // Joins the given moment objects into one feed page.
        server.put("POST", "simulv2/moment/list/hashtag", """{"pageInfo":{"size":1},"items":[${moments.joinToString(",")}]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), HashTagMomentActivity::class.java)
            .putExtra("hash_tag_item", HashTagItem(hashtag = HashTag(id = "h1", name = "夏夜")))
        val topic = Robolectric.buildActivity(HashTagMomentActivity::class.java, intent).setup().get()
        val list = topic.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until every moment has a row, so the row index given is bound.
        assertTrue(waitFor { list.childCount == moments.size })
        list.getChildAt(row).findViewById<View>(R.id.shareIcon).performClick()
        val feed = topic.supportFragmentManager.fragments.single()
        lateinit var sheet: DialogFragment
        assertTrue(waitFor { (feed.childFragmentManager.findFragmentByTag("more_opt") as? DialogFragment)?.also { sheet = it }?.dialog != null })
        return sheet
    }

    /**
     * Looks the view up inside the sheet's dialog, not the activity.
     */
    private fun row(sheet: DialogFragment, id: Int) = sheet.dialog!!.findViewById<View>(id)

    /**
     * The confirm and choice dialogs are expected to be AlertDialogs; the cast fails otherwise.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun myOwnPostIsDeletedAfterConfirming() {
        // Author u1 makes this post the viewer's own, so the report row is hidden.
        val sheet = moreSheet(0, momentJson("POST", "p1", "我的现场", author = "u1"))
        assertEquals(View.GONE, row(sheet, R.id.report_feeling).visibility)
        row(sheet, R.id.delete_feeling).performClick()
        // Confirming sends DELETE simulv2/post with p1 in the URL.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { server.requests("DELETE", "simulv2/post").isNotEmpty() })
        assertTrue(server.requests("DELETE", "simulv2/post").single().requestUrl.toString().contains("p1"))
    }

    @Test
    fun anothersMomentIsReportedWithTheChosenReasonOrUn同感ed() {
        // Without an author argument the moment belongs to someone else, so the delete row is
        // hidden.
        val sheet = moreSheet(0, momentJson("FEELING", "f2", "别人的感受", simulVal = 3))
        assertEquals(View.GONE, row(sheet, R.id.delete_feeling).visibility)
        row(sheet, R.id.report_feeling).performClick()
        // Clicks the reason at index 2 of the list; that choice should be sent as the code
        // AdvertisingHarassment together with its label 广告骚扰.
        latestAlert().listView.let { it.performItemClick(it.adapter.getView(2, null, it), 2, 2) }
        assertTrue(waitFor { server.requests("POST", "simulv2/report").isNotEmpty() })
        val body = server.requests("POST", "simulv2/report").single().body.readUtf8()
        assertTrue(body, body.contains("AdvertisingHarassment") && body.contains("广告骚扰") && body.contains("\"f2\""))

        // The same sheet is used again after the report; confirming un-同感 sends DELETE
        // simulv2/simul naming f2.
        row(sheet, R.id.cancel_simul).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { server.requests("DELETE", "simulv2/simul").isNotEmpty() })
        assertTrue(server.requests("DELETE", "simulv2/simul").single().requestUrl.toString().contains("f2"))
    }
}
