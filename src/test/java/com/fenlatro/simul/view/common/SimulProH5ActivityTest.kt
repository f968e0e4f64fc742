/*
 * Checks the web console screen. It loads the page URL stored under "app.login.pro.url". When the
 * page finishes, it pushes the signed-in user into the page through a getUserInfo script. It also
 * exposes a JsBridge named "android" that turns event messages into navigation. The test drives
 * the WebView's client and bridge directly through Robolectric's shadow, because no page actually
 * runs.
 */
package com.fenlatro.simul.view.common

import android.os.Looper
import android.webkit.WebView
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.view.publish.PublishPostActivity
import com.fenlatro.simul.view.wallet.WalletActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 同感Pro web console: the page the config names, the user handed to it, its bridge. */
@RunWith(RobolectricTestRunner::class)
class SimulProH5ActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedInVenue() {
        // A venue account: type 2 is expected back as userType in the injected script.
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"场地"}""")
        LoginAccountPrefs.put("current_login", "u2")
        // The value the app config's "app.login.pro.url" entry carries; here it names the stand-in.
        SimulDataPrefs.put("app.login.pro.url", server.url() + "pro/index.html")
    }

    @After
    fun close() = server.close()

    @Test
    fun theConsoleOpensTheConfiguredPageAndItsBridgeNavigates() {
        val activity = Robolectric.buildActivity(SimulProH5Activity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.web_view)
        val shadow = shadowOf(web)
        // The URL comes from the stored setting, not a fixed address.
        assertEquals(server.url() + "pro/index.html", shadow.lastLoadedUrl)

        // Called by hand; the shadow WebView never finishes a page by itself.
        shadow.webViewClient.onPageFinished(web, shadow.lastLoadedUrl)
        val js = shadow.lastEvaluatedJavascript
        // The script passes the signed-in user's id and type.
        assertTrue(js, js.contains("getUserInfo(") && js.contains("\"userId\":\"u2\"") && js.contains("\"userType\":2"))

        val bridge = shadow.getJavascriptInterface("android") as SimulProH5Activity.JsBridge
        // A NAVIGATE event to "wallet" starts the wallet screen.
        bridge.invokeSimulEvent("""{"event":"NAVIGATE","data":{"toPage":"wallet"}}""")
        assertEquals(WalletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        bridge.invokeSimulEvent("""{"event":"UPLOAD","data":{"uploadText":"#新专辑"}}""")
        val publish = shadowOf(activity).nextStartedActivity
        assertEquals(PublishPostActivity::class.java.name, publish.component!!.className)
        // The upload text "#新专辑" becomes a tag named without the leading '#'.
        assertEquals("新专辑", publish.getParcelableExtra<Tag>("hash_tag")!!.name)

        // A message without an event name starts nothing, even after the main looper has run any
        // posted work.
        bridge.invokeSimulEvent("""{"data":{"toPage":"wallet"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
