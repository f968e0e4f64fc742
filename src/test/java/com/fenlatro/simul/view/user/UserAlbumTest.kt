/*
 * Covers the user pages: the medal list, who biu-ed a user, the album viewer and about page with
 * their biu button, the empty-album biu screen, and the cover album editor with its uploads. User
 * u1 is stored before every test, so pages opened for u1 behave as my own and pages for u2 as
 * someone else's. start() keeps each controller so close() can tear the screens down before the
 * server closes. until() runs the main looper in 50 ms steps and fails with the waited-for name
 * after 8 seconds. firstRow() lays a list out so its rows exist.
 */
package com.fenlatro.simul.view.user

import android.app.Activity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import java.io.File
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import app.event.SelectMediaEvent
import org.greenrobot.eventbus.EventBus
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.profile.MomentImagesActivity
import com.fenlatro.simul.view.main.profile.ProfileModifyActivity
import com.fenlatro.simul.view.main.profile.SetCoverActivity
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** A user's about page, album and biu, who biu-ed me; a user's medals; my cover album. */
@RunWith(RobolectricTestRunner::class)
class UserAlbumTest {

    private val server = ApiStandIn().pointAppHere()
    /**
     * Controllers of every screen opened through start(), kept so close() can end each one.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun signedIn() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
    }

    @After
    fun close() {
        // Every started screen is paused, stopped and destroyed before the server closes, so no
        // screen stays alive into the next test.
        started.forEach { it.pause().stop().destroy() }
        server.close()
    }

    /**
     * Checks the condition before running the looper at all. Unlike waitFor, it fails the test
     * with the given name instead of returning false.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("waited for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * The extras lambda fills a fresh intent aimed at the same class, and the controller is kept
     * before setup runs.
     */
    private fun <T : Activity> start(type: Class<T>, extras: Intent.() -> Unit): T {
        val controller = Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).apply(extras))
        started.add(controller)
        return controller.setup().get()
    }

    private fun firstRow(list: RecyclerView): View {
        // measure(0, 0) measures with an unspecified size. The layout at 1080 by 1920 then creates
        // holders for the visible rows; without it, findViewHolderForAdapterPosition returns null
        // and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    @Test
    fun aUsersMedalsShowTheirCountAndOpenWhatTheyPointAt() {
        // Two medals, only the first with a navigation target. totalMedalCount 2 goes into the
        // toolbar title.
        server.put("POST", "simulv2/user/medal/list", """{"pageInfo":{"hasNextPage":0},"st":{"totalMedalCount":2},"items":[
            {"ui":{"title":{"text":"现场达人"},"thumbnail":{"url":"https://img.example/medal-1.png"}},
             "navigationSuite":{"viewNavigation":{"toPage":"USER","contentId":"u2"}}},
            {"ui":{"title":{"text":"夜猫子"}}}]}""")
        val page = start(MedalListActivity::class.java) { putExtra("user_id", "u2") }

        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the medals") { list.adapter!!.itemCount == 2 }
        assertEquals("TA一共获得 2枚勋章", page.findViewById<Toolbar>(R.id.toolbar).title)
        // The user_id extra is sent as userId inside params.
        assertEquals("u2", JSONObject(server.requests("POST", "simulv2/user/medal/list").single().body.readUtf8())
            .getJSONObject("params").getString("userId"))
        val row = firstRow(list)
        assertEquals("现场达人", row.findViewById<TextView>(R.id.medal_title).text.toString())
        row.performClick()
        // A row opens what its navigation points at, passing contentId as user_id.
        assertEquals("u2", shadowOf(page).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun medalsThatFailOrHaveNoUserShowWhy() {
        // With no user_id, the page shows a toast and sends no request.
        val noUser = start(MedalListActivity::class.java) {}
        assertEquals("参数缺失", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/user/medal/list").isEmpty())

        server.put("POST", "simulv2/user/medal/list", 500, "勋章维护中", null)
        val page = start(MedalListActivity::class.java) { putExtra("user_id", "u2") }
        until("the error") { ShadowToast.getTextOfLatestToast() == "勋章维护中" }
        // After a failure the title stays plain, because no count arrived.
        assertEquals("勋章", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(noUser.findViewById<View>(R.id.empty_view).visibility != View.VISIBLE)
    }

    @Test
    fun whoBiuedMeOpensTheirPages() {
        server.put("POST", "simulv2/user/biu/list", """{"pageInfo":{"hasNextPage":0},"items":[
            {"ui":{"title":{"text":"小红"},"subTitle":{"text":"biu 了你 3 次"}},
             "navigationSuite":{"viewNavigation":{"toPage":"USER","contentId":"u2"}}}]}""")
        val page = start(BiuUsersActivity::class.java) { putExtra("user_id", "u1") }

        // The title is set before anything loads, so it can be checked at once.
        assertEquals("biu～biu～biu～！", page.findViewById<Toolbar>(R.id.common_toolbar).title)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the users") { list.adapter!!.itemCount == 1 }
        val row = firstRow(list)
        assertEquals("biu 了你 3 次", row.findViewById<TextView>(R.id.template_sub_title).text.toString())
        row.performClick()
        assertEquals("u2", shadowOf(page).nextStartedActivity.getStringExtra("user_id"))
    }

    /**
     * Builds an image whose id is m plus n and whose URL ends in album-n.
     */
    private fun media(n: Int) = Media("m$n", "IMAGE", "https://img.example/album-$n.jpg", null, orientation = null)

    @Test
    fun quickBiusOnAnAlbumAreSentOnceAsTheDaysTotal() {
        // biuDailyVal is the day's biu count toward this user, here 2.
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","nickname":"小红"},"rl":{"biuDailyVal":2}}""")
        server.put("POST", "simulv2/user/biu", """{"msg":"ok"}""")
        val album = start(UserAlbumActivity::class.java) {
            putExtra("user_id", "u2").putExtra("position", 1).putExtra("thumbnail", media(2))
                .putParcelableArrayListExtra("thumbnails", arrayListOf(media(1), media(2)))
        }

        // The thumbnail at position 1 of two is shown as 2/2.
        assertEquals("2/2", album.findViewById<TextView>(R.id.index_text).text.toString())
        until("the day's biu count") { album.biuCount == 2 }
        val biu = album.findViewById<View>(R.id.biu_button)
        // Three quick taps on top of 2 show +5. They go out as one request whose count is 5, the
        // day's total, not 3 taps.
        repeat(3) { biu.performClick() }
        assertEquals("+5", album.findViewById<TextView>(R.id.biu_count_text).text.toString())
        until("the send") { server.requests("POST", "simulv2/user/biu").isNotEmpty() }
        val sent = JSONObject(server.requests("POST", "simulv2/user/biu").single().body.readUtf8())
        assertEquals("u2", sent.getString("userId"))
        assertEquals(5, sent.getInt("count"))
        // The profile is fetched a second time after the send.
        until("the profile reloaded") { server.requests("GET", "simulv2/user").size == 2 }
    }

    @Test
    fun theTwentiethBiuIsTheDaysLastAndMyOwnAlbumHasNoBiu() {
        server.put("GET", "simulv2/user", """{"user":{"id":"u2"},"rl":{"biuDailyVal":20}}""")
        val album = start(UserAlbumActivity::class.java) { putExtra("user_id", "u2") }
        until("the day's biu count") { album.biuCount == 20 }
        // At 20 the tap shows the limit toast. Idling for a second gives any delayed send time to
        // go out, and none does.
        album.findViewById<View>(R.id.biu_button).performClick()
        assertEquals("今天对TA的biu已经用完啦\uD83D\uDC36", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(server.requests("POST", "simulv2/user/biu").isEmpty())

        // u1 is the stored user, so the biu controls and the index are hidden and no profile
        // request is made. That leaves only the one from u2's page.
        val mine = start(UserAlbumActivity::class.java) { putExtra("user_id", "u1") }
        assertEquals(View.GONE, mine.findViewById<View>(R.id.biu_container).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.index_text).visibility)
        assertEquals(1, server.requests("GET", "simulv2/user").size)
    }

    @Test
    fun anotherUsersAboutPageShowsTheAlbumAndTakesBius() {
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","nickname":"小红","city":"上海","constellation":"白羊座",
            "albumSize":2,"biuedVal":7},"rl":{"biuDailyVal":1}}""")
        server.put("GET", "simulv2/user/album", """[{"id":"m1","type":"IMAGE","url":"https://img.example/about-1.jpg"},
            {"id":"m2","type":"VIDEO","url":"https://img.example/about-2.mp4"}]""")
        server.put("POST", "simulv2/user/biu", """{"msg":"ok"}""")
        val about = start(UserAboutActivity::class.java) { putExtra("user_id", "u2") }

        val nickname = about.findViewById<TextView>(R.id.nickname_text)
        until("the profile") { nickname.text.toString() == "小红" }
        // The constellation and city are joined with a middle dot.
        assertEquals("白羊座 · 上海", about.findViewById<TextView>(R.id.age_and_city_text).text.toString())
        assertEquals("7", about.findViewById<TextView>(R.id.biu_count_text).text.toString())
        val album = about.findViewById<RecyclerView>(R.id.album_list)
        until("the album") { album.adapter?.itemCount == 2 }
        firstRow(album).performClick()
        val opened = shadowOf(about).nextStartedActivity
        assertEquals(UserAlbumActivity::class.java.name, opened.component!!.className)
        // The viewer receives the whole album as thumbnails.
        assertEquals(2, opened.getParcelableArrayListExtra<Media>("thumbnails")!!.size)

        // Two taps on top of a daily count of 1 are sent as a count of 3.
        repeat(2) { about.findViewById<View>(R.id.biu_button).performClick() }
        until("the send") { server.requests("POST", "simulv2/user/biu").isNotEmpty() }
        assertEquals(3, JSONObject(server.requests("POST", "simulv2/user/biu").single().body.readUtf8()).getInt("count"))

        about.findViewById<View>(R.id.edit_button).performClick()
        assertEquals("u2", shadowOf(about).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun myAboutPageWithNoCoverLeadsToSettingOneAndToEditing() {
        // My own profile with albumSize 0 and biuedVal 3.
        server.put("GET", "simulv2/user", """{"user":{"id":"u1","nickname":"小明","albumSize":0,"biuedVal":3}}""")
        val about = start(UserAboutActivity::class.java) { putExtra("user_id", "u1") }

        val action = about.findViewById<TextView>(R.id.cover_action_text)
        until("the profile") { action.text.toString() == "上传封面即可查看" }
        assertEquals("你被连击 3次", about.findViewById<TextView>(R.id.biued_count_text).text.toString())
        // The biu layout is hidden on my own page, and a missing profession shows the default
        // line.
        assertEquals(View.GONE, about.findViewById<View>(R.id.biu_layout).visibility)
        assertEquals("您真是一位神秘人…", about.findViewById<TextView>(R.id.profession_text).text.toString())
        action.performClick()
        assertEquals(SetCoverActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        about.findViewById<View>(R.id.edit_button).performClick()
        assertEquals(ProfileModifyActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
        // With albumSize 0 the album is never requested.
        assertTrue(server.requests("GET", "simulv2/user/album").isEmpty())
    }

    @Test
    fun myCoverAlbumSavesTheKeysThatAreLeft() {
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","albumSize":2}""")
        server.put("GET", "simulv2/user/album", """[{"id":"m1","type":"IMAGE","url":"https://img.example/cover-1.jpg","key":"k1"},
            {"id":"m2","type":"IMAGE","url":"https://img.example/cover-2.jpg","key":"k2"}]""")
        server.put("POST", "simulv2/user/album/save", """{"msg":"保存成功"}""")
        val cover = start(SetCoverActivity::class.java) {}

        val grid = cover.findViewById<RecyclerView>(R.id.recycler_view)
        // Two album items plus one extra tile make three.
        until("my album") { grid.adapter!!.itemCount == 3 }
        assertEquals("u1", server.requests("GET", "simulv2/user/album").single().requestUrl!!.queryParameter("userId"))
        firstRow(grid).findViewById<View>(R.id.cover_media_delete).performClick()
        assertEquals(2, grid.adapter!!.itemCount)
        cover.findViewById<View>(R.id.save_button).performClick()
        until("saved") { cover.isFinishing }
        // The remaining keys are sent joined by commas. With only k2 left, keys is just k2.
        assertEquals("k2", JSONObject(server.requests("POST", "simulv2/user/album/save").single().body.readUtf8()).getString("keys"))
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptiedCoverAlbumIsClearedOnceAndNothingToSaveIsSaid() {
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","albumSize":1}""")
        server.put("GET", "simulv2/user/album", """[{"id":"m1","type":"IMAGE","url":"https://img.example/cover-3.jpg","key":"k1"}]""")
        server.put("POST", "simulv2/user/album/save", """{"msg":"已清空"}""")
        val cover = start(SetCoverActivity::class.java) {}
        val grid = cover.findViewById<RecyclerView>(R.id.recycler_view)
        until("my album") { grid.adapter!!.itemCount == 2 }
        firstRow(grid).findViewById<View>(R.id.cover_media_delete).performClick()
        cover.findViewById<View>(R.id.save_button).performClick()
        until("cleared") { cover.isFinishing }
        // Emptying the album still saves once, with keys empty, and the stored user's albumSize
        // drops to 0.
        assertEquals("", JSONObject(server.requests("POST", "simulv2/user/album/save").single().body.readUtf8()).getString("keys"))
        assertEquals(0, LoginAccountPrefs.getUser()!!.albumSize)

        server.put("GET", "simulv2/user/album", "[]")
        val again = start(SetCoverActivity::class.java) {}
        until("the empty album") { server.requests("GET", "simulv2/user/album").size == 2 }
        // A second save with nothing in the album is refused with a toast, so the save count stays
        // at one.
        again.findViewById<View>(R.id.save_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("请至少选择一个图片或视频", ShadowToast.getTextOfLatestToast())
        assertEquals(1, server.requests("POST", "simulv2/user/album/save").size)
    }

    @Test
    fun aPickedPhotoGoesUpAndMyCoverAlbumKeepsItsKeyAfterTheOldOne() {
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","albumSize":1}""")
        server.put("GET", "simulv2/user/album", """[{"id":"m1","type":"IMAGE","url":"https://img.example/cover-4.jpg","key":"k1"}]""")
        // ApiStandIn.uploadToken builds the token that the qiniu route hands out. server.uploaded
        // later returns the bytes stored under a key.
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        server.put("POST", "simulv2/user/album/save", """{"msg":"封面已更新"}""")
        val cover = start(SetCoverActivity::class.java) {}
        val grid = cover.findViewById<RecyclerView>(R.id.recycler_view)
        until("my album") { grid.adapter!!.itemCount == 2 }

        // The add tile opens the picker; the gallery (a host app) hands back the picked file.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker sheet may not be ready on the first pass, so the gallery button is clicked
        // inside until() until a start-for-result is recorded.
        until("the gallery") {
            cover.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.gallery_button).performClick()
            shadowOf(cover).peekNextStartedActivityForResult() != null
        }
        val gallery = shadowOf(cover).nextStartedActivityForResult
        // The gallery is expected with request code 188, and its result is delivered back with the
        // same intent.
        assertEquals(188, gallery.requestCode)
        // The file gets 2000 patterned bytes, so the uploaded copy can be compared byte for byte.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "cover.jpg").apply { writeBytes(ByteArray(2000) { (it * 3).toByte() }) }
        val picked = LocalMedia().also { it.path = photo.path; it.compressPath = photo.path }
        shadowOf(cover).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, arrayListOf(picked)))
        // The picked photo adds one item: two items plus the add tile make three.
        assertEquals(3, grid.adapter!!.itemCount)

        cover.findViewById<View>(R.id.save_button).performClick()
        until("saved") { server.requests("POST", "simulv2/user/album/save").isNotEmpty() }
        val keys = JSONObject(server.requests("POST", "simulv2/user/album/save").single().body.readUtf8()).getString("keys").split(",")
        // The old key comes first, then the new upload's key, which is 32 characters long and
        // whose stored bytes equal the photo.
        assertEquals("k1", keys[0])
        assertEquals(32, keys[1].length)
        assertTrue(photo.readBytes().contentEquals(server.uploaded(keys[1])))
        until("the screen closed") { cover.isFinishing }
        assertEquals("封面已更新", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imagesOfMyMomentsJoinMyCoverAlbumUpToNine() {
        // Seven stored items, with current_login set to u1 as well.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","albumSize":7}""")
        LoginAccountPrefs.put("current_login", "u1")
        server.put("GET", "simulv2/user/album", (1..7).joinToString(",", "[", "]") {
            """{"id":"a$it","type":"IMAGE","url":"https://img.example/cover-a$it.jpg","key":"k$it"}""" })
        server.put("POST", "simulv2/moment/list/user/feeling", """{"pageInfo":{"hasNextPage":0},"items":[
            {"type":"FEELING","feeling":{"feeling":{"media":[{"id":"f1","type":"IMAGE","url":"https://img.example/feel-1.jpg"},
              {"id":"f2","type":"VIDEO","url":"https://img.example/feel-2.mp4"}]}}},
            {"type":"FEELING","feeling":{"feeling":{"media":[{"id":"f3","type":"IMAGE","url":"https://img.example/feel-3.jpg"},
              {"id":"f4","type":"IMAGE","url":"https://img.example/feel-4.jpg"}]}}}]}""")
        val cover = start(SetCoverActivity::class.java) {}
        val grid = cover.findViewById<RecyclerView>(R.id.recycler_view)
        // Seven items plus the add tile make eight.
        until("my album") { grid.adapter!!.itemCount == 8 }
        // Called only to lay the grid out, so the tile at position 7 has a holder.
        firstRow(grid)
        grid.findViewHolderForAdapterPosition(7)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        cover.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.moments_button).performClick()
        val toMoments = shadowOf(cover).nextStartedActivity
        // The moments screen receives the seven current medias.
        assertEquals(7, toMoments.getParcelableArrayListExtra<Media>("medias")!!.size)

        val moments = start(MomentImagesActivity::class.java) { putExtras(toMoments) }
        val images = moments.findViewById<RecyclerView>(R.id.recycler_view)
        // The seven album items plus three images from the moments make ten; the video f2 is not
        // counted.
        until("my moments' images") { images.adapter!!.itemCount == 7 + 3 }
        assertEquals("u1", JSONObject(server.requests("POST", "simulv2/moment/list/user/feeling").single().body.readUtf8())
            .getJSONObject("params").getString("userId"))
        images.measure(0, 0)
        // A tall layout, so positions 7 to 9 all get holders.
        images.layout(0, 0, 1080, 10000)
        (7..9).forEach { images.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("最多可选 2 张", ShadowToast.getTextOfLatestToast())
        assertEquals("已选择 2/2", moments.findViewById<TextView>(R.id.selected_count_text).text.toString())
        moments.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(moments.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        // Seven plus two picked makes nine. A full album shows no add tile, so the count is nine,
        // not ten.
        assertEquals(9, grid.adapter!!.itemCount)
    }

    @Test
    fun aUserWithNoAlbumIsBiuedUpToTheDaysLimitAndOnlyCloseLeaves() {
        // biuDailyVal 19 leaves one biu for today, and biuedVal 4 is the shown total.
        server.put("GET", "simulv2/user", """{"user":{"id":"u2","biuedVal":4},"rl":{"biuDailyVal":19}}""")
        server.put("POST", "simulv2/user/biu", """{"msg":"ok"}""")
        val biu = start(EmptyAlbumBiuActivity::class.java) { putExtra("user_id", "u2") }
        val biued = biu.findViewById<TextView>(R.id.biued_count_text)
        until("the profile") { biued.text.toString() == "4" }

        // The first tap reaches 20 and shows 5. The second is refused with the limit toast, and
        // the send carries 20.
        repeat(2) { biu.findViewById<View>(R.id.biu_button).performClick() }
        assertEquals("5", biued.text.toString())
        assertEquals("今天对TA的biu已经用完啦\uD83D\uDC36", ShadowToast.getTextOfLatestToast())
        until("the send") { server.requests("POST", "simulv2/user/biu").isNotEmpty() }
        assertEquals(20, JSONObject(server.requests("POST", "simulv2/user/biu").single().body.readUtf8()).getInt("count"))

        // Back does not leave this screen; only close does, and it sets RESULT_OK.
        biu.onBackPressed()
        assertTrue(!biu.isFinishing)
        biu.findViewById<View>(R.id.close_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(biu).resultCode)
        assertTrue(biu.isFinishing)
    }

    @Test
    fun aCoverUploadWhoseTokenIsRefusedSaysWhyAndSavesNothing() {
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","albumSize":0}""")
        server.put("GET", "simulv2/user/album", "[]")
        server.put("GET", "simulv2/qiniu/token", 500, "上传暂不可用", null)
        val cover = start(SetCoverActivity::class.java) {}
        until("my empty album") { server.requests("GET", "simulv2/user/album").isNotEmpty() }
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "cover-refused.jpg").apply { writeBytes(ByteArray(100)) }
        // The picked media arrives as a SelectMediaEvent on the default EventBus, bypassing the
        // picker. The grid grows to the one item plus the add tile.
        EventBus.getDefault().post(SelectMediaEvent(0, listOf(Media("l1", "IMAGE", photo.path, photo.path, orientation = null)), ""))
        assertEquals(2, cover.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        cover.findViewById<View>(R.id.save_button).performClick()
        // The token route fails, so the refusal is shown, nothing is saved and the screen stays
        // open.
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "上传暂不可用" }
        assertTrue(server.requests("POST", "simulv2/user/album/save").isEmpty())
        assertTrue(!cover.isFinishing)
    }
}
