/*
 * Follows a home banner's navigation into the web page screen, then drives that screen through its
 * JavaScript bridge. The tests check which screen each call starts and how the toolbar's share
 * item responds. The bridge is reached directly through the WebView shadow, and each call is
 * followed by idling the main looper, so work the screen posts runs before the check. The share
 * path starts with a call that supplies title, url and cover, then goes through the share sheet,
 * its poster styles child, a card share that needs a loadable cover, and finally copying the link.
 */
package com.fenlatro.simul.view.common

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity
import com.fenlatro.simul.view.signin.emptyHome
import com.squareup.picasso.PicassoProvider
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
import org.robolectric.shadows.ShadowToast

/** A banner or campaign page: the page loads, and its calls into the app reach their screens. */
@RunWith(RobolectricTestRunner::class)
class BannerH5ActivityTest {

    /**
     * A new server is built for each test; url() gives its base, which the page addresses here are
     * built from.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clears the stored login so both tests run signed out, the case the UPLOAD call below is
        // checked under.
        LoginAccountPrefs.remove("current_login", "user_info")
    }

    @After
    fun close() = server.close()

    @Test
    fun theCampaignPageLoadsAndItsCallsOpenScreens() {
        val url = server.url() + "h5/summer"
        server.emptyHome()
        // A home banner's H5 navigation, followed from the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("navigation", Navigation(toPage = "H5", siteUrl = url, siteTitle = "夏日现场"))).setup().get()
        // MainActivity passes the navigation extra straight on, starting the page screen during
        // setup.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BannerH5Activity::class.java.name, opened.component!!.className)

        // The page is opened with the exact intent MainActivity produced, so its extras are what
        // the page reads.
        val page = Robolectric.buildActivity(BannerH5Activity::class.java, opened).setup().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        // The page loads siteUrl as given, titles the toolbar with siteTitle, and adds /simul to
        // the end of the WebView user agent.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals("夏日现场", page.findViewById<Toolbar>(R.id.tool_bar).title)
        assertTrue(web.settings.userAgentString.endsWith("/simul"))

        // The bridge is registered under the name android, which is the name page scripts use to
        // call it.
        val bridge = shadowOf(web).getJavascriptInterface("android") as BannerH5Activity.JavascriptBridge
        // Returns the next intent the page started, or null when the call started none.
        fun call(json: String): Intent? {
            bridge.invokeSimulEvent(json)
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(page).nextStartedActivity
        }
        // NAVIGATE with toPage ACTIVITY opens the activity detail, passing contentId on as
        // activity_id.
        val detail = call("""{"event":"NAVIGATE","data":{"toPage":"ACTIVITY","contentId":"a9"}}""")!!
        assertEquals(ActivityDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("a9", detail.getStringExtra("activity_id"))
        assertEquals(PublishFeelingActivity::class.java.name, call("""{"event":"1","data":{"uploadText":""}}""")!!.component!!.className)
        // A topic to post into: a signed-out (or professional) user gets the post screen.
        val post = call("""{"event":"UPLOAD","data":{"uploadText":"#夏日"}}""")!!
        assertEquals(PublishPostActivity::class.java.name, post.component!!.className)

        // The page offers a share: the toolbar's share item shows and opens the share sheet, whose
        // 生成图片 opens the poster styles and whose link is copied.
        val share = page.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.toolbar_share)
        // The share item stays hidden until a call supplies a share.
        assertEquals(false, share.isVisible)
        // This call brings title, url and cover, and the cover url is the page url plus .jpg.
        call("""{"event":"4","data":{"title":"夏日现场","url":"$url","coverUrl":"${url}.jpg"}}""")
        assertEquals(true, share.isVisible)
        // Tapping the share item opens the share sheet under fragment tag share_h5 once the looper
        // idles.
        page.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.toolbar_share, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = page.supportFragmentManager.findFragmentByTag("share_h5") as app.share.dialog.ShareDialog3
        assertEquals("分享这篇内容", sheet.requireView().findViewById<TextView>(R.id.title).text)
        // The poster option opens its styles as a child fragment of the sheet, under tag h5_share.
        sheet.requireView().findViewById<View>(R.id.create_image_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(sheet.childFragmentManager.findFragmentByTag("h5_share") is app.share.dialog.ShareH5Dialog)
        // A cover that can't be loaded (here the answer is no image, as a phone would find) sends no
        // WeChat card and says so.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false)
        // With invalid image data disallowed, Robolectric's bitmap decoding yields nothing for the
        // cover, so the card share fails; the loop below polls up to 5 seconds for a toast
        // starting with 封面图加载异常.
        sheet.requireView().findViewById<View>(R.id.share_to_friend_layout).performClick()
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowToast.getTextOfLatestToast()?.startsWith("封面图加载异常") != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("封面图加载异常"))
        // The link option copies the page url to the clipboard and shows the toast 复制成功.
        sheet.requireView().findViewById<View>(R.id.share_to_link_layout).performClick()
        assertEquals(url, page.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theShareItemKeepsThePagesShareThroughItsOtherCallsAndNeedsACover() {
        // Here the page is opened directly, with a navigation that has no title.
        val url = server.url() + "h5/summer"
        val page = Robolectric.buildActivity(BannerH5Activity::class.java, Intent(RuntimeEnvironment.getApplication(), BannerH5Activity::class.java)
            .putExtra("navigation", Navigation(toPage = "H5", siteUrl = url))).setup().get()
        val bridge = shadowOf(page.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("android") as BannerH5Activity.JavascriptBridge
        // Runs the given bridge calls in order, idling after each one, then taps the share item
        // and idles so any sheet is attached.
        fun share(vararg calls: String) {
            calls.forEach { bridge.invokeSimulEvent(it); shadowOf(Looper.getMainLooper()).idle() }
            page.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.toolbar_share, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A page share without a cover opens nothing.
        share("""{"event":"6","data":{"title":"夏日现场"}}""")
        // A share with no coverUrl leaves no sheet under share_live_life after the tap.
        assertEquals(null, page.supportFragmentManager.findFragmentByTag("share_live_life"))
        // A call into the app after the page offered its share leaves that share in place.
        share("""{"event":"4","data":{"title":"夏日现场","url":"$url","coverUrl":"${url}.jpg"}}""",
            """{"event":"NAVIGATE","data":{"toPage":"ACTIVITY","contentId":"a9"}}""")
        // The NAVIGATE call made after the share does not clear it, so the share_h5 sheet still
        // opens.
        assertTrue(page.supportFragmentManager.findFragmentByTag("share_h5") is app.share.dialog.ShareDialog3)
    }
}
