package com.fenlatro.simul.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.fenlatro.simul.R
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Suggest a missing event: the name/link step, then the time and the submission. */
@RunWith(RobolectricTestRunner::class)
class ActClueActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun picasso() {
        // Registers Picasso's provider under the app-prefixed authority before any screen loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    /**
     * Polls for up to 5 seconds. Each round advances the main looper by 50 ms and sleeps 5 ms so
     * background work can post back. A timeout returns silently, so callers assert afterwards.
     */
    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun clue() = Robolectric.buildActivity(ActClueActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActClueActivity::class.java)).setup().get()

    @Test
    fun aNamedEventWithItsDatesIsSentAndTheScreensClose() {
        server.put("POST", "simulv2/suggest/activity", """{"msgTitle":"收到啦","msgContent":"我们会尽快核实"}""")
        val first = clue()
        first.findViewById<EditText>(R.id.name_input).setText("冬日爵士夜")
        assertTrue(first.findViewById<View>(R.id.next_button).isEnabled)
        first.findViewById<View>(R.id.next_button).performClick()
        // Reads the intent that was started without launching it, and the second screen is then
        // built from that intent.
        val step2 = shadowOf(first).nextStartedActivityForResult
        assertEquals("冬日爵士夜", step2.intent.getStringExtra("act_name"))

        val next = Robolectric.buildActivity(ActClueNextActivity::class.java, step2.intent).setup().get()
        assertEquals("冬日爵士夜", next.findViewById<TextView>(R.id.tv_act_name).text.toString())
        next.findViewById<View>(R.id.tv_act_time).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // DatePicker months are zero-based, so (2027, 0, 8) is 2027-01-08.
        dialog.findViewById<DatePicker>(R.id.start_date_picker).updateDate(2027, 0, 8)
        dialog.findViewById<DatePicker>(R.id.end_date_picker).updateDate(2027, 0, 9)
        dialog.findViewById<View>(R.id.confirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2027-01-08 - 2027-01-09", next.findViewById<TextView>(R.id.tv_act_time).text.toString())

        next.findViewById<EditText>(R.id.et_act_content).setText("周五晚八点")
        next.findViewById<View>(R.id.bottom_submit).performClick()
        until { next.isFinishing }
        val sent = server.requests("POST", "simulv2/suggest/activity").single().body.readUtf8()
        assertTrue(sent, sent.contains(""""name":"冬日爵士夜"""") && sent.contains(""""content":"周五晚八点""""))
        assertTrue(sent, sent.contains(""""startTime":""") && sent.contains(""""endTime":"""))
        // The toast joins the title and the content with a space and a newline.
        assertEquals("收到啦 \n我们会尽快核实", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(next).resultCode)

        // The first step closes when the second reports success.
        shadowOf(first).receiveResult(step2.intent, Activity.RESULT_OK, null)
        assertTrue(first.isFinishing)
    }

    @Test
    fun anEmptyFormOrAWrongLinkIsRefused() {
        val screen = clue()
        val next = screen.findViewById<View>(R.id.next_button)
        // The button is disabled, yet a click still shows a toast and starts nothing.
        assertFalse(next.isEnabled)
        next.performClick()
        assertEquals("活动名称或活动链接至少填一项哦～", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        // A link with no scheme is refused as soon as the text is set.
        screen.findViewById<EditText>(R.id.link_input).setText("www.example.com/live")
        assertEquals("请粘贴正确的链接噢～", ShadowToast.getTextOfLatestToast())
        assertFalse(next.isEnabled)
        screen.findViewById<EditText>(R.id.link_input).setText("https://www.example.com/live")
        assertTrue(next.isEnabled)

        // The clipboard starts empty in a fresh Robolectric environment.
        screen.findViewById<View>(R.id.paste_button).performClick()
        assertEquals("剪切板内容为空，先去复制活动链接地址吧！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedSubmissionShowsTheMessageAndStays() {
        // The 500 answer's message should appear as the toast.
        server.put("POST", "simulv2/suggest/activity", 500, "提交太频繁", null)
        val intent = Intent(RuntimeEnvironment.getApplication(), ActClueNextActivity::class.java)
            .putExtra("act_name", "冬日爵士夜").putExtra("act_link", "")
        val next = Robolectric.buildActivity(ActClueNextActivity::class.java, intent).setup().get()
        next.findViewById<View>(R.id.bottom_submit).performClick()
        until { ShadowToast.getTextOfLatestToast() == "提交太频繁" }
        assertEquals("提交太频繁", ShadowToast.getTextOfLatestToast())
        // On failure the screen stays open.
        assertFalse(next.isFinishing)
    }
}
