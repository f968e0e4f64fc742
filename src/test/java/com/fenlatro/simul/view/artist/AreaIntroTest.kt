/*
 * Checks that tapping intro_text on VenueProfileActivity starts BIntroActivity, and that the intro
 * screen asks venue/detail for v1 and loads the answer's HTML into its WebView.
 */
package com.fenlatro.simul.view.artist

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.common.BIntroActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The area intro: "关于" on a venue page opens BIntroActivity, which shows the venue's intro. */
@RunWith(RobolectricTestRunner::class)
class AreaIntroTest {

    private val server = ApiStandIn().pointAppHere()

    @After
    fun close() = server.close()

    @Test
    fun theIntroOfTheVenueIsAskedForAndShown() {
        // The answer is a JSON string holding HTML, not an object.
        server.put("GET", "simulv2/venue/detail", "\"<p>老牌现场</p>\"")
        val venue = Robolectric.buildActivity(VenueProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), VenueProfileActivity::class.java).putExtra("id", "v1")).setup().get()
        venue.findViewById<View>(R.id.intro_text).performClick()
        val open = shadowOf(venue).nextStartedActivity
        assertEquals(BIntroActivity::class.java.name, open.component!!.className)

        // Built from the intent the venue page started, so it carries the venue id.
        val intro = Robolectric.buildActivity(BIntroActivity::class.java, open).setup().get()
        val web = shadowOf(intro.findViewById<WebView>(R.id.web_view))
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5000 ms in 50 ms main-looper steps until the WebView has been given data
        // through loadDataWithBaseURL.
        while (web.lastLoadDataWithBaseURL == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // The intro request passes the venue id as the id query parameter.
        assertEquals("v1", server.requests("GET", "simulv2/venue/detail").single().requestUrl!!.queryParameter("id"))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("老牌现场"))
    }
}
