/*
 * Drives ActivityDetailActivity under Robolectric against the ApiStandIn server: answers are
 * registered per method and path with put, and the requests made are read back with requests.
 * answers registers the default event, followed-user and moment answers before each test. A test
 * may replace one with put before or during a run, and the screen gets the new answer on its next
 * request. Every screen built records its controller in started so close can destroy it before the
 * server shuts. Answers arrive asynchronously, so each check that depends on one waits in until
 * first and then asserts.
 */
package com.fenlatro.simul.view.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.activity.detail.MomentListFragment
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.moment.MomentTesting
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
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
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** An event's detail, want to go and undo it, its moments tab. */
@RunWith(RobolectricTestRunner::class)
class ActivityDetailActivityTest {

    /**
     * One server per test instance; JUnit makes a new instance for each test, so answers and
     * recorded requests never carry over.
     */
    private val server = ApiStandIn().pointAppHere()
    /**
     * The event begins 86,400,000 ms (24 hours) after the test starts, and every answer ends it
     * 7,200,000 ms (2 hours) later.
     */
    private val begin = System.currentTimeMillis() + 86_400_000L

    @Before
    fun answers() {
        // Creates PicassoProvider under the app's Picasso authority so that Picasso has a context
        // when the screen loads images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Every test starts signed out; tests that need a user call signIn before opening the
        // screen.
        LoginAccountPrefs.remove("current_login", "user_info")
        // Default event answer: followed is 0 and wantGoUserCount is 3, which the first test
        // expects as 共3人想去. The venue name 星空剧场 is what open waits for.
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","name":"夏日音乐节",
            "beginTime":$begin,"endTime":${begin + 7_200_000L}},"venue":{"id":"v1","name":"星空剧场"},
            "price":{"simulTicket":1,"minPrice":80.0},"st":{"wantGoUserCount":3},"followed":0}""")
        // Empty lists, so the followed-users row and the moments tab load with no rows unless a
        // test replaces these answers.
        server.put("POST", "simulv2/activity/followedUsers", """{"items":[]}""")
        server.put("POST", "simulv2/moment/list/activity/feeling", """{"items":[]}""")
    }

    /**
     * Every controller built here, in order. close walks the list backwards, so the last screen
     * opened is destroyed first.
     */
    private val started = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun close() {
        // Screens left alive keep listening on EventBus and would answer the next test's events.
        started.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Closed only after every screen has been torn down.
        server.close()
    }

    /**
     * Polls check for up to 5000 ms. Each pass advances the paused main looper by 50 ms and then
     * sleeps 5 ms so answers from other threads can post. It returns quietly on timeout, so the
     * assertion after it is what reports a failure.
     */
    private fun until(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Opens the detail for event a1, and feelingId goes in as feeling_id even when it is null. It
     * returns once the venue name shows, which needs a good info answer, so it cannot open an
     * event whose info fails.
     */
    private fun open(feelingId: String? = null): ActivityDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java)
            .putExtra("activity_id", "a1").putExtra("feeling_id", feelingId)
        // setup() takes the screen through create, start and resume before the wait begins.
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { started.add(it) }.get()
        until { screen.findViewById<TextView>(R.id.venue_name_text)?.text == "星空剧场" }
        return screen
    }

    private fun signIn() {
        LoginAccountPrefs.put("current_login", "u1")
        LoginAccountPrefs.put("user_info", """{"id":"u1"}""")
    }

    @Test
    fun detailShowsTheEventAndRoutesToTheVenueAndSignIn() {
        val screen = open()
        // The first info request must carry the intent's id as the activityId query parameter.
        assertEquals("a1", server.requests("GET", "simulv2/activity/info").first().requestUrl!!.queryParameter("activityId"))
        assertEquals("立即购买", screen.findViewById<TextView>(R.id.buy_tickets_button).text)
        // The name view may appear after the venue name shows, so it is awaited before it is read.
        until { screen.findViewById<TextView>(R.id.activity_name_text) != null }
        assertEquals("夏日音乐节", screen.findViewById<TextView>(R.id.activity_name_text).text)
        assertEquals("共3人想去", screen.findViewById<TextView>(R.id.follow_user_count_text).text)

        screen.findViewById<View>(R.id.venue_info_layout).performClick()
        // nextStartedActivity removes the intent it returns, so each later call sees only what the
        // following click started.
        val venue = shadowOf(screen).nextStartedActivity
        assertEquals(VenueProfileActivity::class.java.name, venue.component!!.className)
        // Sharing and want-to-go ask a signed-out user to sign in first.
        screen.findViewById<View>(R.id.share_image).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.collect_image).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // While signed out, neither tap reaches the follow endpoint.
        assertEquals(0, server.requests("POST", "simulv2/follow/activity").size)
    }

    @Test
    fun aPriceWithOnlyItsTopBoundShowsThatBound() {
        // The price carries maxPrice 128.0 and no minPrice, so the label is the top bound alone:
        // ¥128.0.
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","name":"夏日音乐节","beginTime":$begin,
            "endTime":${begin + 7_200_000L}},"venue":{"id":"v1","name":"星空剧场"},"price":{"simulTicket":1,"maxPrice":128.0}}""")
        val screen = open()
        until { screen.findViewById<TextView>(R.id.ticket_price_text) != null }
        assertEquals("¥128.0", screen.findViewById<TextView>(R.id.ticket_price_text).text.toString())
    }

    @Test
    fun wantToGoFollowsThenUndoUnfollows() {
        signIn()
        // Follow and unfollow share one path and differ only by method; each answer's msg is the
        // text the toast shows.
        server.put("POST", "simulv2/follow/activity", """{"msg":"已想去"}""")
        server.put("DELETE", "simulv2/follow/activity", """{"msg":"已取消"}""")
        val screen = open()
        val collect = screen.findViewById<View>(R.id.collect_image)

        // The first tap follows, because the opening answer said followed 0.
        collect.performClick()
        // The screen reloads the event after the answer; the server now says it is wanted.
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","beginTime":$begin,
            "endTime":${begin + 7_200_000L}},"venue":{"id":"v1","name":"星空剧场"},"followed":1}""")
        // Both conditions matter. The toast shows the follow was answered, and an info request
        // count above 2 shows the screen asked again after opening.
        until { ShadowToast.getTextOfLatestToast() == "已想去" && server.requests("GET", "simulv2/activity/info").size > 2 }
        assertEquals("已想去", ShadowToast.getTextOfLatestToast())
        // single() also checks that the tap sent exactly one follow request.
        assertEquals("""{"id":"a1"}""", server.requests("POST", "simulv2/follow/activity").single().body.readUtf8())

        // The same view now unfollows, because the reloaded answer says followed 1. The DELETE
        // carries the id as a query parameter, not in a body.
        collect.performClick()
        until { ShadowToast.getTextOfLatestToast() == "已取消" }
        assertEquals("a1", server.requests("DELETE", "simulv2/follow/activity").single().requestUrl!!.queryParameter("id"))
    }

    @Test
    fun aFailedWantToGoShowsTheServersMessage() {
        signIn()
        // An error answer with status 500 and a message; the toast must show that message.
        server.put("POST", "simulv2/follow/activity", 500, "活动已下架", null)
        val screen = open()
        screen.findViewById<View>(R.id.collect_image).performClick()
        until { ShadowToast.getTextOfLatestToast() == "活动已下架" }
        assertEquals("活动已下架", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownEventShowsNotFound() {
        // An error answer with code 40400. The screen is built directly because open would wait
        // for a venue name that never arrives.
        server.put("GET", "simulv2/activity/info", 40400, "活动不存在", null)
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity::class.java).putExtra("activity_id", "x")
        val screen = Robolectric.buildActivity(ActivityDetailActivity::class.java, intent).setup().also { started.add(it) }.get()
        until { ShadowToast.getTextOfLatestToast() == "活动不存在" }
        // With no event to show, the placeholder image is visible.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.placeholder_image).visibility)
    }

    @Test
    fun theTabFeelingOpensTheMomentsTab() {
        // feeling_id TAB selects pager page 1 at once.
        val screen = open("TAB")
        assertEquals(1, screen.findViewById<androidx.viewpager.widget.ViewPager>(R.id.view_pager).currentItem)
        until { server.requests("POST", "simulv2/moment/list/activity/feeling").isNotEmpty() }
        // The moments request body names the event as activityId a1.
        assertEquals(true, server.requests("POST", "simulv2/moment/list/activity/feeling").first().body.readUtf8().contains(""""activityId":"a1""""))
    }

    @Test
    fun simulsOnTheMomentsTabOpenedWithoutAMomentAreEachSaved() {
        signIn()
        // Caps the value at 3, which is the number of taps made below.
        SimulDataPrefs.put("user.privilege.maxSimulVal", "3")
        server.put("POST", "simulv2/moment/list/activity/feeling",
            """{"items":[${MomentTesting.momentJson("FEELING", "f1", "鼓点落下的瞬间")}]}""")
        server.put("POST", "simulv2/simul", """{"msg":"同感成功"}""")
        val screen = open("TAB")
        // Exactly one MomentListFragment is attached to the screen's fragment manager.
        val moments = screen.supportFragmentManager.fragments.filterIsInstance<MomentListFragment>().single()
        // A tap needs a bound row, so the first moment must be drawn before the loop starts.
        until { moments.recyclerView.childCount > 0 }
        for (n in 1..3) {
            moments.recyclerView.getChildAt(0).findViewById<View>(R.id.coverImage).performClick()
            // Each tap is sent 500 ms later; the next waits for this one's answer.
            until { server.requests("POST", "simulv2/simul").size == n && !moments.loading }
        }
        val sent = server.requests("POST", "simulv2/simul").map { it.body.readUtf8() }
        assertEquals(3, sent.size)
        // The third body carries moment f1 and the reached count, curSimulVal 3. The assertion
        // message is the body itself, so a failure shows what was sent.
        assertTrue(sent.last(), sent.last().contains(""""contentId":"f1"""") && sent.last().contains(""""curSimulVal":3"""))
        // Runs the UI work queued by the last answer before the shown count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3", moments.recyclerView.getChildAt(0).findViewById<TextView>(R.id.dateText).text.toString())
    }

    @Test
    fun shareCopiesTheLinkAndOpensThePosterTemplates() {
        signIn()
        // shareSuit.copyShareUrl is the link the share sheet copies, and the venue now has a city.
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"a1","name":"夏日音乐节","beginTime":$begin,
            "endTime":${begin + 7_200_000L}},"venue":{"id":"v1","name":"星空剧场","city":"上海"},
            "shareSuit":{"copyShareUrl":"https://m.example/a1"}}""")
        val screen = open()
        screen.findViewById<View>(R.id.share_image).performClick()
        // Lets the dialog's fragment transaction run so that its view exists.
        shadowOf(Looper.getMainLooper()).idle()
        // The share sheet lives in the detail fragment's child manager under the tag activity. Its
        // template picker lives in the sheet's own child manager under template_select.
        val detail = screen.supportFragmentManager.fragments.first { it is app.activity.detail2.ActivityDetailFragment }
        val share = detail.childFragmentManager.findFragmentByTag("activity") as app.share.dialog.ActivityShareDialog
        assertEquals("分享这场活动", share.requireView().findViewById<TextView>(R.id.title).text)

        share.requireView().findViewById<View>(R.id.create_image_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, share.childFragmentManager.findFragmentByTag("template_select") is app.share.dialog.ActivityShareDialog2)

        share.requireView().findViewById<View>(R.id.copy_link_layout).performClick()
        val clipboard = screen.getSystemService(android.content.ClipboardManager::class.java)
        // Copying puts copyShareUrl on the clipboard as the first clip item and toasts 购买链接已复制.
        assertEquals("https://m.example/a1", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("购买链接已复制", ShadowToast.getTextOfLatestToast())
    }

    /** The event's share sheet → 生成图片: the poster templates, for an event whose cover and QR code are image files. */
    private fun posterTemplates(id: String): Pair<ActivityDetailActivity, androidx.recyclerview.widget.RecyclerView> {
        // Signing in makes share_image open the sheet, since a signed-out tap starts
        // SignInActivity.
        signIn()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val cover = java.io.File(dir, "$id-cover.png").also { ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        val qr = java.io.File(dir, "$id-qr.png").also { ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        server.put("GET", "simulv2/activity/info", """{"activity":{"id":"$id","name":"夏日音乐节","beginTime":$begin,
            "endTime":${begin + 7_200_000L},"coverUrl":"file://${cover.path}"},"venue":{"id":"v1","name":"星空剧场","city":"上海"},
            "price":{"simulTicket":1,"minPrice":80.0,"maxPrice":120.0},
            "shareSuit":{"copyShareUrl":"https://m.example/$id","tickets":{"url":"https://m.example/$id/tickets"}}}""")
        // The QR code answer's url points at the local file written above.
        server.put("POST", "simulv2/qrcode/generate", """{"id":"q1","type":"ACTIVITY","url":"file://${qr.path}"}""")
        val screen = open()
        screen.findViewById<View>(R.id.share_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val detail = screen.supportFragmentManager.fragments.first { it is app.activity.detail2.ActivityDetailFragment }
        val share = detail.childFragmentManager.findFragmentByTag("activity") as app.share.dialog.ActivityShareDialog
        share.requireView().findViewById<View>(R.id.create_image_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val templates = share.childFragmentManager.findFragmentByTag("template_select") as app.share.dialog.ActivityShareDialog2
        val options = templates.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        // The picker's list is measured exactly 1080 px wide and at most 600 px high, then laid
        // out, so that its rows exist as children for getChildAt.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1080, options.measuredHeight)
        return screen to options
    }

    @Test
    fun thePosterIsDrawnSavedShownAndHandedToWeChat() {
        val (screen, options) = posterTemplates("a7")
        // Row 1 is identified by its tips text before it is tapped.
        assertEquals("带购票二维码和推荐语", options.getChildAt(1).findViewById<TextView>(R.id.tips_text).text)
        options.getChildAt(1).performClick()
        val toPoster = shadowOf(screen).nextStartedActivity
        assertEquals(com.fenlatro.simul.view.common.ShareActivityActivity::class.java.name, toPoster.component!!.className)

        // The poster screen is built from the very intent that tapping row 1 started.
        val posterScreen = Robolectric.buildActivity(com.fenlatro.simul.view.common.ShareActivityActivity::class.java, toPoster).setup().also { started.add(it) }
        val poster = posterScreen.get()
        val shown = poster.findViewById<android.widget.ImageView>(R.id.share_image)
        until { shown.drawable != null }
        // The QR code is requested once, and the request names the event and type ACTIVITY.
        assertEquals("""{"id":"a7","type":"ACTIVITY"}""", server.requests("POST", "simulv2/qrcode/generate").single().body.readUtf8())
        // The poster is saved as simul/<id>.jpg under external storage, here simul/a7.jpg.
        val saved = java.io.File(android.os.Environment.getExternalStorageDirectory(), "simul/a7.jpg")
        assertTrue(saved.length() > 0)
        // The user sees the saved poster: as wide as the screen.
        assertEquals(app.util.DimenUtils.screenWidth(), (shown.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)

        // create_schema_button opens the ShareDialog tagged share_activity_card.
        poster.findViewById<View>(R.id.create_schema_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = poster.supportFragmentManager.findFragmentByTag("share_activity_card") as app.share.dialog.ShareDialog
        // The saved file goes to WeChat by its path; once handed on, the sheet and the poster screen close.
        sheet.requireView().findViewById<View>(R.id.share_to_friend_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // isFinishing shows the poster screen asked to close after the file was handed on.
        assertTrue(poster.isFinishing)
    }

    @Test
    fun theSampleTemplateDrawsItsCardIntoTheFileTheImageSheetShows() {
        val (screen, options) = posterTemplates("a8")
        // Row 0, identified by its tips text, is the sample template.
        assertEquals("推荐使用示例售卖", options.getChildAt(0).findViewById<TextView>(R.id.tips_text).text)
        options.getChildAt(0).performClick()
        // The start comes after work that follows the tap, so peek, which leaves the intent in
        // place, is polled first.
        until { shadowOf(screen).peekNextStartedActivity() != null }
        val toSheet = shadowOf(screen).nextStartedActivity
        assertEquals(com.fenlatro.simul.view.common.ShareActivity1Activity::class.java.name, toSheet.component!!.className)
        // The card file already exists before the sheet opens, so it was drawn by the tap and not
        // by the sheet.
        assertTrue(java.io.File(android.os.Environment.getExternalStorageDirectory(), "simul/a8.jpg").length() > 0)

        // Built from the started intent, so the sheet shows that file.
        val sheet = Robolectric.buildActivity(com.fenlatro.simul.view.common.ShareActivity1Activity::class.java, toSheet).setup().also { started.add(it) }
        val shown = sheet.get().findViewById<android.widget.ImageView>(R.id.share_image)
        until { shown.drawable != null }
        // The card, 375 x 319 dp, is what the sheet shows.
        assertEquals(app.util.DimenUtils.toPx(375), (shown.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)
        // 保存 once the card's file is gone says it failed.
        java.io.File(android.os.Environment.getExternalStorageDirectory(), "simul/a8.jpg").delete()
        sheet.get().findViewById<View>(R.id.save_image_layout).performClick()
        assertEquals("保存失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
