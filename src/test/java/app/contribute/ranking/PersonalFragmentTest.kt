/*
 * Opens MainActivity under Robolectric, switches to the me tab and checks what it shows and
 * launches against answers the server keeps per method and path. signedIn stores u1 as the
 * signed-in account, with u2 also in the account list, plus the answers every opening needs. Each
 * test adds its own answers before meTab. Because results arrive asynchronously, until polls the
 * main looper for up to 8 seconds and fails naming what it waited for.
 */
package app.contribute.ranking

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.main.profile.FollowListActivity
import com.fenlatro.simul.view.main.profile.ProfileModifyActivity
import com.fenlatro.simul.view.main.profile.SuggestActivity
import com.fenlatro.simul.view.main.profile.SwitchAccountActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The 我的 tab of a normal account, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PersonalFragmentTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        // Sets up Picasso's provider under the app's authority, so Picasso.get() finds a context
        // when the tab loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.remove()
        SimulDataPrefs.remove()
        // user_info and current_login make u1 the signed-in user; login_account lists u1 and u2,
        // so the tests can see that only u1 is dropped.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
        LoginAccountPrefs.put("current_login", "u1")
        LoginAccountPrefs.put("login_account", """[{"id":"u1","nickname":"小明"},{"id":"u2","nickname":"小红"}]""")
        server.put("GET", "simulv2/user", """{"user":{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg","vipLevel":2,"vipTitle":"资深乐迷","sex":2,"sexLight":1,"love":1}}""")
        server.put("GET", "simulv2/user/statistic", """{"followCount":3,"fansCount":5,"participateActivityCount":7,"simuledVal":9}""")
        // The WeChat binding check answers false; the first test expects bindWeChatTips to be
        // visible with this answer.
        server.put("GET", "simulv2/regist/checkHasBindWx", """{"result":false,"msg":""}""")
        server.put("GET", "simulv2/regist/checkAction", "[]")
    }

    @After
    fun close() = server.close()

    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        // Each round advances the main looper 50 ms and sleeps 5 ms of real time so background
        // work can post its result; after 8 s the assert fails with the name of the wait.
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    private fun meTab(): MainActivity {
        // setup() takes the activity through create, start, resume and visible before the tab is
        // clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.me_tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.menu(id: Int) {
        // Runs the toolbar item's action as a tap would, then idles so any work it posted runs.
        findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.started(): Intent? {
        // Peeking first means waiting does not consume the intent; nextStartedActivity then takes
        // it, so successive calls see launches in order.
        until("a screen") { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Clicks the positive button of the newest dialog; the cast throws if the newest dialog is not
     * an AlertDialog.
     */
    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun meTabShowsMyHeaderCountsRecentContentBannersAndUnusedTickets() {
        server.put("GET", "simulv2/personal/recentContent",
            """{"template":{"type":"livelifeEntryTemplate01"},"view":{"title":"我的现场人生","subTitle":"场","content":"12","thumbnail":{"url":"https://img.example/t.jpg"}}}""")
        server.put("POST", "adapi/banner/list", """{"items":[{"banner":{"id":"b1","adUrl":"https://img.example/ad.jpg"}}]}""")
        // The ticket's activity begins one day from now and ends an hour later, in epoch
        // milliseconds: 86,400,000 ms is 24 h and 3,600,000 ms is 1 h.
        val begin = System.currentTimeMillis() + 86_400_000L
        server.put("POST", "simulorder/order/list", """{"items":[{"activity":{"activity":{"id":"a1","name":"秋日专场","beginTime":$begin,
            "endTime":${begin + 3_600_000L}}},"orderItems":[{"itemName":"早鸟票"}]}]}""")
        server.put("POST", "simulv2/user/followedActivities", """{"items":[]}""")
        val main = meTab()

        // Waits for both the follow count and the nickname, because they come from separate
        // requests.
        until("the header") { main.text(R.id.follower_text) == "关注 3" && main.text(R.id.nameText) == "小明" }
        until("recent content") { main.text(R.id.count_text) == "12" }
        assertEquals("粉丝 5", main.text(R.id.followed_text))
        assertEquals("7", main.text(R.id.arrivedActivityCountText))
        assertEquals("9", main.text(R.id.simuledCountText))
        assertEquals("资深乐迷", main.text(R.id.vipTitleText))
        assertEquals("我的现场人生", main.text(R.id.title_text))
        until("the banner") { main.findViewById<View>(R.id.banner_layout).visibility == View.VISIBLE }
        until("the ticket") { main.findViewById<View>(R.id.ticket_banner_layout).visibility == View.VISIBLE }
        // The expected text joins the activity name and the first order item's name with a space.
        until("its page") { main.findViewById<TextView>(R.id.ticket_name_text)?.text?.toString() == "秋日专场 早鸟票" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bindWeChatTips).visibility)
        // The signed-in id goes out as the userId query parameter.
        assertEquals("u1", server.requests("GET", "simulv2/user").last().requestUrl!!.queryParameter("userId"))
        // single() also fails if the order list was requested more than once.
        assertTrue(server.requests("POST", "simulorder/order/list").single().body.readUtf8().contains("NOTUSE"))

        main.findViewById<View>(R.id.modify_profile_text).performClick()
        assertEquals(ProfileModifyActivity::class.java.name, main.started()!!.component!!.className)
        main.findViewById<View>(R.id.follower_text).performClick()
        val follows = main.started()!!
        assertEquals(FollowListActivity::class.java.name, follows.component!!.className)
        assertEquals("u1", follows.getStringExtra("user_id"))
        // The header counts are passed on: 3 follows as count here, and 5 fans as total below.
        assertEquals(3, follows.getIntExtra("count", 0))
        main.findViewById<View>(R.id.followed_text).performClick()
        assertEquals(5, main.started()!!.getIntExtra("total", 0))
        main.findViewById<View>(R.id.profile_text).performClick()
        assertEquals("u1", main.started()!!.getStringExtra("user_id"))
    }

    @Test
    fun noBannersNoFollowedActivitiesAndAFailedAnswerShowTheirStates() {
        server.put("POST", "adapi/banner/list", """{"items":[]}""")
        server.put("POST", "simulv2/user/followedActivities", """{"items":[]}""")
        server.put("POST", "simulorder/order/list", """{"items":[]}""")
        // Answers recentContent with code 500 and a message; the test expects that message as a
        // toast.
        server.put("GET", "simulv2/personal/recentContent", 500, "服务繁忙", null)
        val main = meTab()

        until("the followed activities") { main.findViewById<View>(R.id.followedActivityTips).visibility == View.VISIBLE }
        until("the error toast") { ShadowToast.showedToast("服务繁忙") }
        assertEquals(View.GONE, main.findViewById<View>(R.id.banner_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.moreFollowedActivity).visibility)
    }

    @Test
    fun logOutDropsTheAccountAndReturnsToMain() {
        server.put("GET", "simulv2/logout", """{"result":true,"msg":"已退出"}""")
        val main = meTab()
        until("the header") { main.text(R.id.nameText) == "小明" }

        // The logout item asks first; confirm() presses the dialog's positive button.
        main.menu(R.id.action_logout)
        confirm()

        assertEquals(MainActivity::class.java.name, main.started()!!.component!!.className)
        assertEquals(1, server.requests("GET", "simulv2/logout").size)
        assertTrue(ShadowToast.showedToast("已退出"))
        // Only u1 leaves the stored account list; u2 stays.
        assertEquals(listOf("u2"), LoginAccountPrefs.getUsers("login_account").map { it.id })
    }

    @Test
    fun aRefusedCancellationKeepsTheAccount() {
        server.put("GET", "simulv2/cancelAccount", 500, "请先处理未完成的订单", null)
        val main = meTab()
        until("the header") { main.text(R.id.nameText) == "小明" }

        main.menu(R.id.action_unregister)
        confirm()

        // A refused cancellation shows the code and the message joined as "500 : ...".
        until("the refusal") { ShadowToast.showedToast("500 : 请先处理未完成的订单") }
        assertEquals(listOf("u1", "u2"), LoginAccountPrefs.getUsers("login_account").map { it.id })
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun checkForANewVersionShowsTheUpdateOrSaysItIsLatest() {
        // needUpdate 1 with forceUpdate 0 gives a dialog that offers both update and later.
        server.put("GET", "simulconfig/update/check",
            """{"needUpdate":1,"lastestVersion":"4.3.0","title":"发现新版本","content":"修复问题","downloadUrl":"https://dl.example/simul.apk","forceUpdate":0}""")
        val main = meTab()
        main.menu(R.id.action_update)

        until("the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The version is shown with a v prefix, so 4.3.0 becomes v4.3.0.
        assertEquals("v4.3.0", dialog.findViewById<TextView>(R.id.tv_version_name)!!.text.toString())
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("立即更新", dialog.findViewById<TextView>(R.id.btn_make_sure)!!.text.toString())
        assertEquals("以后再说", dialog.findViewById<TextView>(R.id.btn_cancel)!!.text.toString())
        dialog.findViewById<View>(R.id.btn_make_sure)!!.performClick()
        // The update button launches an intent whose data is the downloadUrl.
        assertEquals("https://dl.example/simul.apk", main.started()!!.data.toString())

        // Replacing the answer with needUpdate 0 makes the same menu item end in the
        // latest-version toast.
        server.put("GET", "simulconfig/update/check", """{"needUpdate":0}""")
        main.menu(R.id.action_update)
        until("the latest toast") { ShadowToast.showedToast("您的版本已经是最新版") }
    }

    @Test
    fun feedbackAndSwitchAccountOpenFromTheMenu() {
        val main = meTab()
        main.menu(R.id.action_suggest)
        val suggest = main.started()!!
        assertEquals(SuggestActivity::class.java.name, suggest.component!!.className)
        val page = Robolectric.buildActivity(SuggestActivity::class.java, suggest).setup().get()
        // The page shows the version name with the build code 42002 in brackets, the same build
        // value HeaderInterceptorTest expects.
        assertEquals("版本号：4.2.0(42002)", page.findViewById<TextView>(R.id.versionText).text.toString())

        main.menu(R.id.action_chan_account)
        assertEquals(SwitchAccountActivity::class.java.name, main.started()!!.component!!.className)
    }
}
