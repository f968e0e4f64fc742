/*
 * Drives an artist account's 我的 tab under Robolectric against an ApiStandIn server, checking what
 * the profile page shows and which screens, dialogs and WeChat messages its controls produce. The
 * @Before stores the artist's login in LoginAccountPrefs and stubs the artist, statistic and
 * wallet answers. Each test then adds its own gravity, share or QR answers before opening the tab
 * through meTab. Answers are not in place right after a click, so checks go through waitFor. The
 * share tests run profile_card_button, then a share sheet, then a sent message read back with
 * sentToWeChat.
 */
package app.contribute.ranking

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Barea
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.boxoffice.BoxOfficeListActivity
import com.fenlatro.simul.view.common.SimulProH5Activity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.main.profile.BAreaSetActivity
import com.fenlatro.simul.view.main.profile.ContributeListActivity
import com.fenlatro.simul.view.order.TicketCheckActivity
import com.fenlatro.simul.view.signin.sentToWeChat
import com.fenlatro.simul.view.signin.weChatInstalled
import com.fenlatro.simul.view.wallet.WalletActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import app.share.dialog.ShareCardFragment
import androidx.fragment.app.Fragment
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import java.util.concurrent.TimeUnit

/** The 我的 tab of an artist account (ProfileFragment) and the tools it opens. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedInArtist() {
        // Registers Picasso's content provider under its authority so that image loads in the
        // profile views can start under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Type 1 with entityId a1 is what the page sends as the id of its artist request, as the
        // test asserts later.
        LoginAccountPrefs.put("user_info", """{"id":"u1","type":1,"entityId":"a1","nickname":"乐队"}""")
        LoginAccountPrefs.put("current_login", "u1")
        // The nickname here differs from the stored one, so name_text showing 新裤子 proves the page
        // uses this answer and not the prefs.
        server.put("GET", "simulv2/artist", """{"artist":{"id":"a1","name":"新裤子"},
            "user":{"id":"u1","type":1,"entityId":"a1","nickname":"新裤子","simulId":"8808","vipLevel":1,"vipTitle":"认证艺术家"}}""")
        server.put("GET", "simulv2/user/statistic", """{"followCount":3,"fansCount":120}""")
        server.put("POST", "simulorder/wallet", """{"balance":88.5}""")
    }

    @After
    fun close() = server.close()

    /**
     * Each round advances the main looper by 50 ms of virtual time and sleeps 5 ms of real time so
     * work on other threads can post back. After five real seconds it returns without failing, and
     * the assertion that follows reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Commits the tab switch by idling the looper; single throws unless exactly one
     * ProfileFragment is attached.
     */
    private fun meTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.me_tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        return main to fragment.requireView()
    }

    /**
     * Throws if the id is not in the view; an empty TextView gives an empty string.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun theProTabShowsMyPageAndOpensMyTools() {
        // The barea part of this answer is what area_setting later hands to BAreaSetActivity.
        server.put("GET", "simulv2/grow/gravity", """{"gravity":{"gravityVal":560,"contributeCount":7},
            "barea":{"title":"乐迷专区","introduction":"一起来"},"contribute":{"contributeVal":30},"contributeUsers":[]}""")
        val (main, view) = meTab()
        // The wallet, gravity and statistic answers fill different views, so the wait covers all
        // three.
        waitFor { text(view, R.id.wallet_text).startsWith("我的钱包 ¥") && text(view, R.id.gravity_val_text).isNotEmpty()
            && text(view, R.id.followed_text) == "粉丝 120" }

        assertEquals("新裤子", text(view, R.id.name_text))
        assertEquals("认证艺术家", text(view, R.id.vip_title_text))
        assertEquals("同感号：8808", text(view, R.id.simul_id_text))
        assertEquals("关注 3", text(view, R.id.follower_text))
        assertEquals("560", text(view, R.id.gravity_val_text))
        assertEquals("7人支持了你", text(view, R.id.support_count_text))
        assertEquals("同感能量：30", text(view, R.id.value_text))
        assertEquals("我的钱包 ¥88.5", text(view, R.id.wallet_text))
        // single also checks that the artist page is requested exactly once.
        assertEquals("a1", server.requests("GET", "simulv2/artist").single().requestUrl!!.queryParameter("id"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.avatar_image).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.v_b_avatar_image).visibility)

        // Each call pops one intent from the activity's started queue, so the clicks must be
        // checked in the order they run. A click that starts nothing gives null and fails at
        // component!!.
        fun opens(id: Int) = view.findViewById<View>(id).performClick().let { shadowOf(main).nextStartedActivity }
        val area = opens(R.id.area_setting)
        assertEquals(BAreaSetActivity::class.java.name, area.component!!.className)
        // The Barea extra is built from the gravity answer's barea, so its title matches the stub.
        assertEquals("乐迷专区", area.getParcelableExtra<Barea>("b_area")!!.title)
        assertEquals(ContributeListActivity::class.java.name, opens(R.id.support_layout).component!!.className)
        assertEquals(BoxOfficeListActivity::class.java.name, opens(R.id.ticket_text).component!!.className)
        assertEquals(WalletActivity::class.java.name, opens(R.id.wallet_text).component!!.className)
        assertEquals(SimulProH5Activity::class.java.name, opens(R.id.simul_pro_layout).component!!.className)

        // The gravity rules open from the energy line.
        server.put("GET", "simulv2/grow/rules/contribute", """{"categories":[{"name":"互动","contributeConfigs":[]},{"name":"购票","contributeConfigs":[]}]}""")
        // Opens a dialog tagged energy_explain in ProfileFragment's child fragment manager; its
        // list is built from the rules answer.
        view.findViewById<View>(R.id.energy_layout).performClick()
        val me = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        // Two categories in the stub give two adapter items, so a count of 2 means the rules
        // answer was loaded into the dialog.
        waitFor { me.childFragmentManager.findFragmentByTag("energy_explain")?.view
            ?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)?.adapter?.itemCount == 2 }
        assertEquals(2, me.childFragmentManager.findFragmentByTag("energy_explain")!!.requireView()
            .findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        // The ticket checker opens once the camera is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Fires the toolbar menu item directly, without opening the toolbar menu.
        view.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.ticket_check, 0)
        assertEquals(TicketCheckActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aGravityWithNoSupportersListStillShows() {
        // No barea and no contributeUsers keys, so the page must cope with both missing.
        server.put("GET", "simulv2/grow/gravity", """{"gravity":{"gravityVal":12,"contributeCount":0},"contribute":{"contributeVal":3}}""")
        val (_, view) = meTab()
        waitFor { text(view, R.id.gravity_val_text).isNotEmpty() }
        assertEquals("12", text(view, R.id.gravity_val_text))
        // A missing contributeUsers list leaves the supporters adapter empty rather than hiding
        // the page.
        assertEquals(0, view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun noTicketCheckWithoutTheCameraAndAFailedGravityShowsItsMessage() {
        // A 500 answer carrying a message; the page toasts that message as it stands.
        server.put("GET", "simulv2/grow/gravity", 500, "引力数据维护中", null)
        val (main, view) = meTab()
        waitFor { ShadowToast.showedToast("引力数据维护中") }
        assertTrue(ShadowToast.showedToast("引力数据维护中"))
        // On failure the gravity value stays empty instead of showing a stale or default number.
        assertEquals("", text(view, R.id.gravity_val_text))

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        view.findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(R.id.ticket_check, 0)
        // The system's camera prompt is asked for instead of the checker.
        val asked = shadowOf(main).nextStartedActivity
        // Robolectric records the platform's permission request as a started activity with this
        // action, carrying the asked names.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)
        assertTrue(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.CAMERA))
        // The queue is empty after the prompt, so TicketCheckActivity was not started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Each call clicks the card button again and returns the fresh sheet tagged b_profile_share.
     */
    private fun shareSheet(main: MainActivity): ShareCardFragment {
        val me = main.supportFragmentManager.fragments.single { it is ProfileFragment }
        me.requireView().findViewById<View>(R.id.profile_card_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return me.childFragmentManager.findFragmentByTag("b_profile_share") as ShareCardFragment
    }

    @Test
    fun j71ShareMyPageAsAMiniProgramCardAndACardImage() {
        // The recent-activities answer gives the cover card from which the thumbnail is drawn.
        server.put("POST", "simulv2/artist/recentActivities", """{"pageInfo":{"size":1},"items":[{"activity":{"id":"e1","name":"巡演"}}]}""")
        // Makes the app see WeChat as installed, so sharing sends a message instead of stopping
        // early.
        weChatInstalled()
        val (main, view) = meTab()
        waitFor { text(view, R.id.name_text) == "新裤子" }

        // 微信好友: the mini-program card, its thumbnail drawn from the page's cover card.
        val sheet = shareSheet(main)
        sheet.requireView().findViewById<View>(R.id.share_to_friend_layout).performClick()
        // The sheet removes itself once the message is sent, so waiting for that means
        // sentToWeChat has something to read.
        waitFor { sheet.isRemoving || sheet.isDetached }
        val card = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneSession, card.scene)
        assertEquals("分享艺术家：新裤子", card.message.title)
        assertTrue(card.message.thumbData.isNotEmpty())
        // The mini-program path ends with the artist id a1 and source=app.
        assertTrue((card.message.mediaObject as WXMiniProgramObject).path.endsWith("?artistId=a1&source=app"))
        // last() is used because the page may ask for recent activities more than once.
        val asked = com.alibaba.fastjson.JSON.parseObject(server.requests("POST", "simulv2/artist/recentActivities").last().body.readUtf8())
        assertEquals("a1", asked.getJSONObject("params").getString("id"))

        // 生成图片: the card image with the page's QR code, saved, then shared to 朋友圈 as an image.
        server.put("POST", "simulv2/qrcode/generate", """{"id":"a1","type":"ARTIST",
            "url":"android.resource://com.fenlatro.simul/drawable/placeholder_4?run=${System.nanoTime()}"}""")
        val imageSheet = shareSheet(main)
        imageSheet.requireView().findViewById<View>(R.id.create_image_layout).performClick()
        // The card image appears as a share_card fragment inside the image sheet once the QR
        // answer has loaded.
        waitFor { imageSheet.childFragmentManager.findFragmentByTag("share_card")?.view != null }
        val qr = com.alibaba.fastjson.JSON.parseObject(server.requests("POST", "simulv2/qrcode/generate").single().body.readUtf8())
        assertEquals("ARTIST", qr.getString("type"))
        val shown: Fragment = imageSheet.childFragmentManager.findFragmentByTag("share_card")!!
        shown.requireView().findViewById<View>(R.id.share_to_moment_layout).performClick()
        val image = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene)
        // The saved file is named after the artist id, so the timeline share points at a1.jpg.
        assertTrue((image.message.mediaObject as WXImageObject).imagePath.endsWith("/simul/a1.jpg"))
    }

    @Test
    fun aCardImageNeedsAQrCodeOfAKnownType() {
        val (main, view) = meTab()
        waitFor { text(view, R.id.name_text) == "新裤子" }
        // The QR failure shows its message as a toast.
        server.put("POST", "simulv2/qrcode/generate", 500, "二维码生成失败", null)
        shareSheet(main).requireView().findViewById<View>(R.id.create_image_layout).performClick()
        waitFor { ShadowToast.showedToast("二维码生成失败") }
        assertTrue(ShadowToast.showedToast("二维码生成失败"))

        // A QR answer of type USER is refused for this page with 未知类型.
        server.put("POST", "simulv2/qrcode/generate", """{"id":"a1","type":"USER","url":"x"}""")
        val sheet = shareSheet(main)
        sheet.requireView().findViewById<View>(R.id.create_image_layout).performClick()
        waitFor { ShadowToast.showedToast("未知类型") }
        assertTrue(ShadowToast.showedToast("未知类型"))
        // After the refusal no share_card fragment is added.
        assertNull(sheet.childFragmentManager.findFragmentByTag("share_card"))
    }
}
