/*
 * Drives MainActivity under Robolectric to check several behaviours: which tab a set of launch
 * extras selects and shows; that signed-out taps on the message and me tabs open SignInActivity;
 * that a new intent rebuilds the home page and reloads the stored account; and that a shared key
 * is looked up on the server before the app navigates. Each test gets its own server, which
 * answers with the responses given through put and records requests for later checks. The @Before
 * hook stores a signed-in account first, so a test that needs the signed-out state removes it
 * itself.
 */
package com.fenlatro.simul.view.main

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.fenlatro.simul.R
import app.moment.feed.IndexFragment
import app.contribute.ranking.PersonalFragment
import app.contribute.ranking.ProfileFragment
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Navigation
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.signin.waitFor
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.order.OrderListActivity
import app.storage.LoginAccountPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** MainActivity, the tab host: the extras its callers put. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with no recorded
     * requests or canned answers; close() releases the server after each test.
     */
    private val server = ApiStandIn().pointAppHere()

    @After
    fun close() = server.close()

    /** The 我的 tab is a signed-in user's page. */
    @Before
    fun signedIn() {
        // The signed-out test removes exactly these two keys to reach the signed-out state;
        // current_login u1 matches the id stored inside user_info.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
        LoginAccountPrefs.put("current_login", "u1")
    }

    /**
     * setup() runs create, start, resume and the first layout, so the returned activity already
     * has its tabs in place.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun intent() = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)

    /**
     * True only when the container is VISIBLE, so a GONE or INVISIBLE container counts as not
     * shown; an unknown id fails with a NullPointerException rather than returning false.
     */
    private fun shown(activity: MainActivity, id: Int) =
        activity.findViewById<FrameLayout>(id).visibility == View.VISIBLE

    @Test
    fun tabIndexAndNoticeShowTheirTabsAndTappingATabSwitches() {
        // A tab_index of 1 selects the explore tab, as the assertion on explore_container
        // confirms.
        val main = start(intent().putExtra("tab_index", 1))
        assertEquals(1, main.currentTab)
        assertEquals(true, shown(main, R.id.explore_container))
        assertSame(main, MainActivity.currentActivity())

        main.findViewById<View>(R.id.me_tab).performClick()
        assertEquals(true, shown(main, R.id.me_container))
        assertEquals(false, shown(main, R.id.explore_container))

        // A Navigation with toPage notice is handled inside MainActivity by selecting TAB_MESSAGE;
        // a null nextStartedActivity shows that no other screen was launched for it.
        val notice = start(intent().putExtra("navigation", Navigation(toPage = "notice")))
        assertEquals(MainActivity.TAB_MESSAGE, notice.currentTab)
        assertNull(shadowOf(notice).nextStartedActivity)
    }

    @Test
    fun signedOutTheMessageAndMeTabsAskForSignInAndTheTabStays() {
        // Removing both keys undoes the @Before sign-in, for this test only.
        LoginAccountPrefs.remove("current_login", "user_info")
        val main = start(intent())
        for (tab in listOf(R.id.message_tab, R.id.me_tab)) {
            main.findViewById<View>(tab).performClick()
            // nextStartedActivity consumes the launched intent, so each pass of the loop sees only
            // the launch caused by its own click. currentTab still being TAB_HOME shows that the
            // tap was refused and the tab was not switched.
            assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertEquals(MainActivity.TAB_HOME, main.currentTab)
        }
    }

    /** A published moment brings the one main screen forward on its 首页, whose page is added once and built again (its feed reloads). */
    @Test
    fun oneMainScreenWithOneHomePage() {
        // The launch mode is read from the manifest through the package manager. singleTask is
        // what sends later launches to the existing instance's onNewIntent, which
        // controller.newIntent simulates below.
        val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java), 0)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent().putExtra("moment", Moment("FEELING", 1L))).setup()
        // The first home fragment is kept so that it can be compared by identity after the second
        // moment arrives.
        val home = controller.get().supportFragmentManager.findFragmentByTag("tab_0")
        controller.newIntent(intent().putExtra("moment", Moment("FEELING", 2L)))
        // A single IndexFragment after the new intent means the old page was replaced rather than
        // stacked, and assertNotSame shows that tab_0 is now a new object.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is IndexFragment })
        assertNotSame(home, controller.get().supportFragmentManager.findFragmentByTag("tab_0"))
    }

    /** Sign-in, a switch or a sign-out starts the running main screen: it shows what a fresh start shows for the account now stored. */
    @Test
    fun anAccountChangeShowsTheNewAccountsPagesAndConnectsItsChat() {
        // tab_3 is the tag of the me tab's fragment; for the u1 account, which has no type, that
        // fragment is a PersonalFragment.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent().putExtra("tab_index", MainActivity.TAB_ME)).setup()
        val main = controller.get()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tab_3") is PersonalFragment)

        // The new account has type 2 and an entityId, and after the switch its me tab holds a
        // ProfileFragment instead.
        LoginAccountPrefs.put("user_info", """{"id":"u2","type":2,"entityId":"v1","nickname":"livehouse"}""")
        LoginAccountPrefs.put("current_login", "u2")
        controller.newIntent(intent())
        assertEquals(MainActivity.TAB_HOME, main.currentTab)
        // The count reaching 2 shows that a second chat token fetch followed the account switch;
        // this waitFor returns whether the condition was met, and that result is asserted.
        assertTrue(waitFor { server.requests("GET", "simulv2/ry/token").size == 2 })
        main.findViewById<View>(R.id.me_tab).performClick()
        assertTrue(main.supportFragmentManager.findFragmentByTag("tab_3") is ProfileFragment)

        // After sign-out the me fragment is removed entirely rather than hidden, so its tag no
        // longer resolves.
        LoginAccountPrefs.remove("current_login", "user_info")
        controller.newIntent(intent())
        assertEquals(MainActivity.TAB_HOME, main.currentTab)
        assertNull(main.supportFragmentManager.findFragmentByTag("tab_3"))
    }

    @Test
    fun aSharedKeyLoadsItsNavigationAndFollowsIt() {
        // The answer for simulv2/g carries a Navigation whose toPage ORDER must lead to
        // OrderListActivity.
        server.put("GET", "simulv2/g", """{"navigation":{"toPage":"ORDER"}}""")
        val main = start(intent().putExtra("g", "k1"))

        // The lookup is asynchronous, so the loop polls for up to 5 s. Each pass advances the main
        // looper by 50 ms and sleeps 5 ms of real time for the network reply.
        // peekNextStartedActivity does not consume the intent, so the later nextStartedActivity
        // call still sees it.
        val deadline = System.currentTimeMillis() + 5000
        while (shadowOf(main).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // The value of the g extra is sent once, as the g query parameter.
        assertEquals("k1", server.requests("GET", "simulv2/g").single().requestUrl!!.queryParameter("g"))
        assertEquals(OrderListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
