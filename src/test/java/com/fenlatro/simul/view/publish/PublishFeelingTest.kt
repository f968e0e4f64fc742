/*
 * Drives PublishFeelingActivity under Robolectric and checks what a feeling sends to the feeling
 * endpoint and which screen the app starts afterwards. Each test queues replies with server.put
 * and opens the screen through publisher, which wraps an ActivityDetail built by event. It then
 * types and taps, and reads back the recorded request bodies and uploaded bytes. Side screens such
 * as the artist sheet, the sticker picker, topic and event selection, and video trimming are
 * opened by hand from the intent the publisher started. Their result is fed back with
 * receiveResult, so each test keeps the order open, act, receiveResult before publishing. The
 * opened screens and the server are closed after every test.
 */
package com.fenlatro.simul.view.publish

import android.content.Intent
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.nextStarted
import com.fenlatro.simul.view.signin.tap
import com.fenlatro.simul.view.signin.type
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.FileUtils2
import com.fenlatro.simul.view.signin.waitFor
import org.json.JSONObject
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaExtractor
import android.media.MediaFormat
import org.robolectric.shadows.util.DataSource
import com.fenlatro.simul.view.publish.media.TrimVideoActivity
import java.io.File

/** A text feeling about an event, from PublishFeelingActivity as the event page opens it. */
@RunWith(RobolectricTestRunner::class)
class PublishFeelingTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server,
     * and close() shuts it down afterwards.
     */
    private val server = ApiStandIn().pointAppHere()
    /**
     * Activities opened through screens.open in these tests are released together by
     * screens.close() in close().
     */
    private val screens = Screens()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pictures() {
        // Registers Picasso's content provider under the app's authority, so image loading through
        // Picasso has a context during the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clears any stored login account, so one left by an earlier test does not change how the
        // screen behaves.
        LoginAccountPrefs.remove()
    }

    @After
    fun close() {
        screens.close()
        server.close()
    }

    /**
     * Builds the ActivityDetail with fastjson. until becomes limitEndTime and limitStartTime is 0,
     * so Long.MAX_VALUE leaves publishing open, while 1L puts the end just after the epoch and
     * makes every present time too late. The limits are 9 images, 500 text characters and a video
     * length of 60, and artists defaults to an empty array.
     */
    private fun event(until: Long, artists: String = "[]") = JSON.parseObject("""{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"},"artists":$artists,
        "upLoadAccessConfigVo":{"imageMaxNumber":9,"textMaxLength":500,"videoMaxLength":60,"limitStartTime":0,"limitEndTime":$until}}""",
        ActivityDetail::class.java)

    /**
     * The detail travels in the "activity_detail" extra. When the caller passes only until, the
     * default detail is built with the same until.
     */
    private fun publisher(until: Long, detail: ActivityDetail = event(until)) = screens.open<PublishFeelingActivity>(
        Intent(app, PublishFeelingActivity::class.java).putExtra("activity_detail", detail))

    /**
     * A RecyclerView without a window has no children. Measuring and laying it out at 1080x1920
     * creates view holders for the visible rows. If position is outside that area, the holder
     * lookup returns null and !! throws.
     */
    private fun tapRow(list: RecyclerView, position: Int) {
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Idling the main looper runs whatever the click posted, such as dismissing a sheet or
        // sending a result, before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun j59ATextFeelingIsCreatedAndShownOnMain() {
        // The reply nests the created feeling as feeling.feeling. Its createTime, 1700000000000,
        // is what the Moment handed to MainActivity must carry.
        server.put("POST", "simulv2/feeling", """{"type":"TEXT","feeling":{"feeling":{"id":"f1","content":"今晚的现场真的太好听了","createTime":1700000000000}}}""")
        val publish = publisher(Long.MAX_VALUE)
        publish.type(R.id.moment, "今晚的现场真的太好听了")
        publish.tap(R.id.publish)

        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val moment = toMain.getParcelableExtra<Moment>("moment")!!
        // The reply's type is TEXT, but the moment passed to MainActivity is typed FEELING.
        assertEquals("FEELING", moment.type)
        assertEquals(1700000000000L, moment.createTime)
        // single() throws if there is no POST or more than one, so this also checks that one tap
        // publishes exactly once.
        val body = JSON.parseObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        assertEquals("a1", body.getString("activityId"))
        assertEquals("今晚的现场真的太好听了", body.getString("content"))
        assertEquals("TEXT", body.getString("type"))
    }

    @Test
    fun j59ATaggedArtistAStickerAndATopicGoWithTheFeeling() {
        // the sticker pack as the launcher unpacks it into the cache
        File(FileUtils2.getCacheDirectory(app, "zenvanex"), "zenvanex.json").writeText("""{"categories":[{"name":"默认","zenvanexList":["clap"]}],
            "mapping":{"clap":{"name":"鼓掌","path":"clap.png","reactions":["鼓掌"]}},"themes":[{"name":"默认","path":"default/"}],"meta":{"version":"2"}}""")
        // One category holds one hashtag, h1 "草莓". It is the row tapped later in the topic screen.
        server.put("GET", "simulv2/hashtag/category/all", """{"items":[{"category":{"id":"c1","name":"音乐"},"hashtags":[{"hashtag":{"id":"h1","name":"草莓"}}]}]}""")
        server.put("POST", "simulv2/feeling", """{"type":"TEXT","feeling":{"feeling":{"id":"f2","createTime":1700000000000}}}""")
        // Two artists are given. Row 1 of the sheet is the second one, ar2 "痛仰", so the request
        // must carry ar2 and not ar1.
        val publish = publisher(Long.MAX_VALUE, event(Long.MAX_VALUE, """[{"artist":{"id":"ar1","name":"新裤子"}},{"artist":{"id":"ar2","name":"痛仰"}}]"""))
        publish.type(R.id.moment, "今晚的现场真的太好听了")

        publish.tap(R.id.artist_layout)
        val sheet = ShadowDialog.getLatestDialog()
        tapRow(sheet.findViewById(R.id.recycler_view)!!, 1)
        sheet.findViewById<View>(R.id.close)!!.performClick()
        // After the sheet closes, the chosen artist's name appears as the first child of
        // selected_artist.
        assertEquals("痛仰", (publish.findViewById<ViewGroup>(R.id.selected_artist).getChildAt(0) as TextView).text)

        publish.tap(R.id.zenvanex_layout)
        shadowOf(Looper.getMainLooper()).idle()
        // The sticker picker is a fragment tagged "zenvanex_select". Its grid sits in the first
        // child fragment, and row 0 is "clap", the only entry in the pack written above.
        val stickers = publish.supportFragmentManager.findFragmentByTag("zenvanex_select")!!
        tapRow(stickers.childFragmentManager.fragments[0].requireView().findViewById(R.id.recycler_view), 0)
        // Once a sticker is chosen, the hint text is hidden.
        assertEquals(View.GONE, publish.findViewById<View>(R.id.zenvanex_hint_text).visibility)

        publish.tap(R.id.addTopicButton)
        // startActivityForResult is recorded both as a for-result start and as a plain start.
        // Reading the plain one as well drains it, so the later nextStarted(publish) sees the
        // MainActivity intent instead.
        val forTopic = shadowOf(publish).nextStartedActivityForResult
        shadowOf(publish).nextStartedActivity
        // Robolectric does not start the requested screen, so the topic screen is opened by hand
        // with the same intent.
        val topics = screens.open<SelectTopicActivity>(forTopic.intent)
        val tags = topics.findViewById<RecyclerView>(R.id.childRecyclerView)
        // waitFor polls until the hashtag reply has filled the tag list.
        assertTrue(waitFor { tags.adapter!!.itemCount > 0 })
        tapRow(tags, 0)
        // Hands the topic screen's result intent back to the publisher as RESULT_OK, the way the
        // system would.
        shadowOf(publish).receiveResult(forTopic.intent, Activity.RESULT_OK, shadowOf(topics).resultIntent)

        publish.tap(R.id.publish)
        assertEquals(MainActivity::class.java.name, nextStarted(publish)!!.component!!.className)
        val body = JSONObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        // The picked topic is prepended as "#name#". Typed "今晚的现场真的太好听了" with topic "草莓" becomes
        // "#草莓#今晚的现场真的太好听了".
        assertEquals("#草莓#今晚的现场真的太好听了", body.getString("content"))
        assertEquals("ar2", body.getJSONArray("artistIds").getString(0))
        assertEquals(1, body.getJSONArray("artistIds").length())
        assertEquals("clap", body.getString("zenvanex"))
        assertEquals("h1", body.getJSONArray("hashtags").getJSONObject(0).getString("id"))
    }

    @Test
    fun j59APickedPhotoGoesUpAndTheFeelingCarriesItsKey() {
        // Kotlin interpolates only $name and ${...}, so "$(key)" stays literal in the reply
        // template that the token carries for the upload.
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        server.put("POST", "simulv2/feeling", """{"type":"IMAGE","feeling":{"feeling":{"id":"f3","createTime":1700000000000}}}""")
        val publish = publisher(Long.MAX_VALUE)
        // picked(mime) yields a media item whose file at path is later compared byte for byte with
        // what was uploaded.
        val photo = picked("image/jpeg")
        // In these tests the second argument of pick is 0 for photos and 1 for the video.
        pick(publish, 0, photo)
        publish.type(R.id.moment, "好听")
        publish.tap(R.id.publish)

        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertEquals("FEELING", toMain.getParcelableExtra<Moment>("moment")!!.type)
        val body = JSONObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        assertEquals("IMAGE", body.getString("type"))
        assertEquals("好听", body.getString("content"))
        // The feeling's "keys" field names the uploaded object. server.uploaded returns the bytes
        // stored under that key, which must equal the picked file.
        assertArrayEquals(File(photo.path).readBytes(), server.uploaded(body.getString("keys")))
    }

    @Test
    fun aRefusedUploadCreatesNoFeeling() {
        // A token the upload refuses makes the photo upload fail before any feeling is posted.
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"not-a-token"}""")
        val publish = publisher(Long.MAX_VALUE)
        pick(publish, 0, picked("image/jpeg"))
        publish.tap(R.id.publish)
        // The failure is reported by a toast. Only its prefix is checked, because the rest carries
        // the upload error.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("上传七牛失败") == true })
        assertTrue(server.requests("POST", "simulv2/feeling").isEmpty())
    }

    @Test
    fun j59APickedVideoIsTrimmedAndGoesUp() {
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        server.put("POST", "simulv2/feeling", """{"type":"VIDEO","feeling":{"feeling":{"id":"f5","createTime":1700000000000}}}""")
        val publish = publisher(Long.MAX_VALUE)
        val video = picked("video/mp4")
        // 2000 bytes with values 0, 3, 6, … kept to their low 8 bits, so any reordering or loss
        // shows up in the comparison.
        val frames = ByteArray(2000) { (it * 3).toByte() }
        // Registers a 16x16 avc track with these bytes for the picked file's data source, so the
        // trim screen's extractor reads exactly frames.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createVideoFormat("video/avc", 16, 16), frames)
        pick(publish, 1, video)
        val toTrim = shadowOf(publish).nextStartedActivityForResult
        shadowOf(publish).nextStartedActivity
        val trim = screens.open<TrimVideoActivity>(toTrim.intent)
        trim.tap(R.id.done_button)
        // Finishing happens after work started by the done tap, so the test polls rather than
        // checking at once.
        assertTrue(waitFor { trim.isFinishing })
        val trimmed = File(shadowOf(trim).resultIntent.getStringExtra("compressed_video")!!).readBytes()
        // The trimmed file equals the whole 2000-byte track, so nothing was cut or re-encoded.
        assertArrayEquals(frames, trimmed)
        // Passes the trim screen's own result code and intent back to the publisher.
        shadowOf(publish).receiveResult(toTrim.intent, shadowOf(trim).resultCode, shadowOf(trim).resultIntent)

        publish.tap(R.id.publish)
        assertEquals(MainActivity::class.java.name, nextStarted(publish)!!.component!!.className)
        val body = JSONObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        assertEquals("VIDEO", body.getString("type"))
        assertArrayEquals(trimmed, server.uploaded(body.getString("keys")))
    }

    @Test
    fun aPickedPhotoShowsAndAPickedVideoGoesToTrimming() {
        val publish = publisher(Long.MAX_VALUE)
        pick(publish, 0, picked("image/jpeg"))
        // One photo gives two items in the media list: the photo plus the add tile.
        assertEquals(2, publish.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertTrue(publish.findViewById<View>(R.id.publish).isEnabled)

        val withVideo = publisher(Long.MAX_VALUE)
        val video = picked("video/mp4")
        pick(withVideo, 1, video)
        val toTrim = shadowOf(withVideo).nextStartedActivityForResult
        assertEquals(TrimVideoActivity::class.java.name, toTrim.intent.component!!.className)
        assertEquals(video.path, toTrim.intent.getStringExtra("videoPath"))
        // The event's videoMaxLength of 60 reaches the trim screen as 60000 in "videoMaxSecond".
        assertEquals(60000L, toTrim.intent.getLongExtra("videoMaxSecond", 0))
        val source = DataSource.toDataSource(video.path)
        // Duration is 2000 ms, and frames are registered at 0 and 1000000 microseconds, one per
        // second. Both are set before the trim screen opens, so its thumbnail list ends with 2
        // items.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        listOf(0L, 1000000L).forEach { ShadowMediaMetadataRetriever.addFrame(source, it, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) }
        // the trim screen shows a frame for each second; leaving it drops the untrimmed video
        val trim = screens.open<TrimVideoActivity>(toTrim.intent)
        assertTrue(waitFor { trim.findViewById<RecyclerView>(R.id.thumb_list).adapter!!.itemCount == 2 })
        // Cancelling returns the trim screen's result. The publisher then drops the video, leaving
        // only the add tile (1 item), and publishing is disabled.
        trim.tap(R.id.cancel_button)
        shadowOf(withVideo).receiveResult(toTrim.intent, shadowOf(trim).resultCode, shadowOf(trim).resultIntent)
        assertEquals(1, withVideo.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        assertTrue(!withVideo.findViewById<View>(R.id.publish).isEnabled)
    }

    @Test
    fun j59WithNoEventTheFeelingIsAboutTheOnePickedInActivitySelect() {
        // The recent-events reply lists one event, a7, with open limits, so it becomes row 0 in
        // ActivitySelectActivity.
        server.put("POST", "simulv2/activity/recentParticepate", """{"items":[{"activity":{"id":"a7","name":"摩登天空音乐节","beginTime":1700000000000,"endTime":1700100000000,"coverUrl":"https://img.example/a7.jpg"},
            "upLoadAccessConfigVo":{"imageMaxNumber":9,"textMaxLength":500,"videoMaxLength":60,"limitStartTime":0,"limitEndTime":${Long.MAX_VALUE}}}]}""")
        server.put("POST", "simulv2/feeling", """{"type":"TEXT","feeling":{"feeling":{"id":"f4","createTime":1700000000000}}}""")
        // NavigationRouter's UPLOADFEELING without a content id opens the screen with no event
        val publish = screens.open<PublishFeelingActivity>(Intent(app, PublishFeelingActivity::class.java))
        publish.tap(R.id.publish)
        // Publishing without an event is refused with a toast before any check of the text.
        assertEquals("请先选择一个活动", ShadowToast.getTextOfLatestToast())

        publish.tap(R.id.select_concert)
        val forEvent = shadowOf(publish).nextStartedActivityForResult
        shadowOf(publish).nextStartedActivity
        // The event picker is started for result with request code 256. The result fed back below
        // must match that request.
        assertEquals(256, forEvent.requestCode)
        val select = screens.open<ActivitySelectActivity>(forEvent.intent)
        val events = select.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(waitFor { events.adapter!!.itemCount > 0 })
        tapRow(events, 0)
        shadowOf(publish).receiveResult(forEvent.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The chosen event's name replaces the label on select_concert.
        assertEquals("摩登天空音乐节", publish.findViewById<TextView>(R.id.select_concert).text)

        publish.type(R.id.moment, "今晚的现场真的太好听了")
        publish.tap(R.id.publish)
        assertEquals(MainActivity::class.java.name, nextStarted(publish)!!.component!!.className)
        // The feeling is sent for the picked event a7.
        assertEquals("a7", JSONObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8()).getString("activityId"))
    }

    @Test
    fun shortEmptyOrLateFeelingsAreRefused() {
        val publish = publisher(Long.MAX_VALUE)
        // An empty text is refused first.
        publish.tap(R.id.publish)
        assertEquals("至少需要填写文字感受信息", ShadowToast.getTextOfLatestToast())
        // "太好听了" is 4 characters, below the 10-character minimum, so a second refusal follows.
        publish.type(R.id.moment, "太好听了")
        publish.tap(R.id.publish)
        assertEquals("请至少输入10个字", ShadowToast.getTextOfLatestToast())

        // With limitEndTime 1 the publishing window has long ended, so even a long enough text is
        // refused.
        val late = publisher(1L)
        late.type(R.id.moment, "今晚的现场真的太好听了")
        late.tap(R.id.publish)
        assertEquals("当前时刻不能发表感受", ShadowToast.getTextOfLatestToast())
        // None of the three refusals reached the feeling endpoint.
        assertTrue(server.requests("POST", "simulv2/feeling").isEmpty())
    }

    @Test
    fun aTapBeforeTheEventsLimitsArriveAsksToWait() {
        // This detail has no upLoadAccessConfigVo, so the screen requests the limits itself. No
        // reply is queued for that request here, so the limits stay unset.
        val publish = publisher(Long.MAX_VALUE, JSON.parseObject("""{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"},"artists":[]}""", ActivityDetail::class.java))
        assertTrue(waitFor { server.requests("GET", "simulv2/activity/upLoadAccessConfigVo").isNotEmpty() })
        publish.type(R.id.moment, "今晚的现场真的太好听了")
        publish.tap(R.id.publish)
        // A tap while the limits are unset asks the user to try later and sends nothing.
        assertEquals("请稍后再试", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/feeling").isEmpty())
    }

    @Test
    fun aTopicCategoryWithoutTagsOpensAndIsPickedEmpty() {
        // A category without a "hashtags" field.
        server.put("GET", "simulv2/hashtag/category/all", """{"items":[{"category":{"id":"c1","name":"音乐"}}]}""")
        val topics = screens.open<SelectTopicActivity>(Intent(app, SelectTopicActivity::class.java))
        val categories = topics.findViewById<RecyclerView>(R.id.parentRecyclerView)
        assertTrue(waitFor { categories.adapter!!.itemCount == 1 })
        tapRow(categories, 0)
        // Tapping that category yields an empty tag list without failing.
        assertEquals(0, topics.findViewById<RecyclerView>(R.id.childRecyclerView).adapter!!.itemCount)
    }
}
