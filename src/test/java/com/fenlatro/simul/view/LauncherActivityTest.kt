/*
 * Starts the app from its launcher intent as on a fresh install and follows each way out of
 * `LauncherActivity`. Agreeing to the agreement dialog leads to the main screen, or to
 * `AdActivity` when the boot-banner request returns a banner, and the ad's skip or countdown then
 * leads to main. Refusing finishes the launcher without any request, and a second launch skips the
 * dialog. `freshInstall` clears both preference stores and grants the permissions before each
 * test. `nextStarted` drives the main looper in small steps until an activity start appears,
 * because the next screen is chosen only after replies come back. Request counts on `server` show
 * how many times the banner list was asked for.
 */
package com.fenlatro.simul.view

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.storage.LoginAccountPrefs
import app.util.FileUtils2
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.ad.AdActivity
import com.fenlatro.simul.view.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.squareup.picasso.PicassoProvider
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

/** First start: the agreement dialog, the boot banner, the ad, and the main screen. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun freshInstall() {
        // The host starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clearing both stores makes every test start with no signed-in account and no saved flags
        // such as "is_first", so the agreement dialog shows unless a test sets that flag again.
        LoginAccountPrefs.remove()
        SimulDataPrefs.remove()
        // What the user grants at the system's permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun close() = server.close()

    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Confirms that the manifest's launcher entry is `LauncherActivity`, so the tests start
        // where a real launch would.
        assertEquals(LauncherActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper until the activity has started another one, or 8 seconds pass. */
    private fun nextStarted(activity: Activity): Intent? {
        // 160 rounds of 50 ms of looper time come to the 8 seconds in the KDoc. The extra 5 ms
        // real sleep each round gives work on other threads wall-clock time, which `idleFor` does
        // not advance.
        repeat(160) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // `peekNextStartedActivity` leaves the queue as it is. Only once a start is seen is it
            // taken with `nextStartedActivity`, which also removes it, so a later call looks for a
            // new start.
            shadowOf(activity).peekNextStartedActivity()?.let { return shadowOf(activity).nextStartedActivity }
            Thread.sleep(5)
        }
        return null
    }

    /**
     * A dialog that has been dismissed does not count, so after the agreement is answered this
     * returns null.
     */
    private fun agreementDialog(): AlertDialog? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    @Test
    fun firstStartAgreeWithoutBannerReachesMain() {
        val launcher = launch()
        val dialog = agreementDialog()!!
        // The dialog's text must name both the user agreement and the privacy policy.
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_content)!!.text.contains("[用户协议]和[隐私政策]"))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val next = nextStarted(launcher)!!

        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val banner = server.requests("POST", "adapi/banner/list").single()
        // With no banner reply set, the launcher still asks once for BOOTSCREEN banners, with
        // exactly this body, before going to main.
        assertEquals("""{"params":{"curPosition":"BOOTSCREEN"}}""", banner.body.readUtf8())
        assertTrue(launcher.isFinishing)
        // The sticker-pack check got no pack, so the bundled one was copied to the cache.
        val pack = File(FileUtils2.getCacheDirectory(launcher, "zenvanex"), "zenvanex.json")
        assertTrue(pack.readText().contains("\"version\": \"1\""))
    }

    @Test
    fun aBootBannerShowsTheAdWhoseSkipLeadsToMain() {
        // One banner in the reply sends the launcher to `AdActivity` instead of main.
        server.put("POST", "adapi/banner/list",
            """{"pageInfo":{"size":1},"items":[{"banner":{"id":"b1","adUrl":"https://img.example/ad.jpg"}}]}""")
        val launcher = launch()
        agreementDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val toAd = nextStarted(launcher)!!
        assertEquals(AdActivity::class.java.name, toAd.component!!.className)

        val ad = Robolectric.buildActivity(AdActivity::class.java, toAd).setup().get()
        // Lets 1.5 s of the countdown run, so the skip label has been written with its seconds
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS)
        val skip = ad.findViewById<TextView>(R.id.count_down_text)
        assertTrue(skip.text.endsWith("s 跳过"))
        skip.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ad).nextStartedActivity.component!!.className)
        assertTrue(ad.isFinishing)
    }

    @Test
    fun theAdCountdownLeadsToMainByItself() {
        server.put("POST", "adapi/banner/list",
            """{"pageInfo":{"size":1},"items":[{"banner":{"id":"b1","adUrl":"https://img.example/ad.jpg"}}]}""")
        // With "is_first" already set, the launch goes on without the agreement dialog being
        // answered, as in the second-start test.
        LoginAccountPrefs.put("is_first", true)
        val toAd = nextStarted(launch())!!
        val ad = Robolectric.buildActivity(AdActivity::class.java, toAd).setup().get()
        // Nothing is clicked here: the ad screen must start main once its countdown ends.
        assertEquals(MainActivity::class.java.name, nextStarted(ad)!!.component!!.className)
    }

    @Test
    fun anEmptyReloadOfTheAdBannersStillCountsDownToMain() {
        server.put("POST", "adapi/banner/list",
            """{"pageInfo":{"size":1},"items":[{"banner":{"id":"b1","adUrl":"https://img.example/ad.jpg"}}]}""")
        LoginAccountPrefs.put("is_first", true)
        val toAd = nextStarted(launch())!!
        assertEquals(AdActivity::class.java.name, toAd.component!!.className)
        // The ad screen asks again, and this time no banner is left.
        server.put("POST", "adapi/banner/list", """{"pageInfo":{"size":0},"items":[]}""")
        val ad = Robolectric.buildActivity(AdActivity::class.java, toAd).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(ad)!!.component!!.className)
        // There were two banner requests, one from the launcher and one from the ad screen. The
        // second, empty reply did not stop the countdown.
        assertEquals(2, server.requests("POST", "adapi/banner/list").size)
    }

    @Test
    fun exitFinishesTheApp() {
        val launcher = launch()
        // Refusing the agreement must finish the launcher, leave "is_first" false, and send
        // nothing to the server.
        agreementDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(launcher.isFinishing)
        assertFalse(LoginAccountPrefs.getBoolean("is_first"))
        assertTrue(server.requests().isEmpty())
    }

    @Test
    fun aSecondStartShowsNoDialog() {
        val first = launch()
        agreementDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        nextStarted(first)
        // Clears the record of the first launch's dialog, so `agreementDialog` sees only what the
        // second launch shows.
        ShadowDialog.reset()

        val second = launch()
        assertNull(agreementDialog())
        assertEquals(MainActivity::class.java.name, nextStarted(second)!!.component!!.className)
        // Each launch asked for banners once: two launches give two requests.
        assertEquals(2, server.requests("POST", "adapi/banner/list").size)
    }
}
