/*
 * Starts PublishMomentService directly with Robolectric and checks what it sends for a draft
 * feeling and for a post. The service reads everything from the intent extras: text, event id,
 * topics, artists and local media for a feeling, or "is_post" for a post. It posts to the feeling
 * or post endpoint after uploading any media. Its work finishes after startCommand returns, so
 * each check first waits for the recorded request.
 */
package com.fenlatro.simul.view.publish

import android.content.Intent
import app.storage.SimulDataPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.Artist
import com.fenlatro.simul.model.DraftModel
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.signin.waitFor
import com.shuyu.textutillib.model.TopicModel
import org.junit.After
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PublishMomentService publishes the draft its intent carries, through the same presenter as the screens. */
@RunWith(RobolectricTestRunner::class)
class PublishMomentServiceTest {

    /**
     * One server per test instance, shut down in close().
     */
    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = server.close()

    @Test
    fun aDraftFeelingWithAPhotoAndADraftPostAreSent() {
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        val photo = picked("image/jpeg")
        server.put("POST", "simulv2/feeling", """{"type":"TEXT","feeling":{"feeling":{"id":"f1","createTime":1700000000000}}}""")
        server.put("POST", "simulv2/post", """{"post":{"post":{"id":"p1","createTime":1700000000000}}}""")
        // The draft has id 7. The text already carries the "#草莓#" prefix, and topic h1, artist ar2
        // and one photo come as separate extras.
        val feeling = Intent(app, PublishMomentService::class.java).putExtra("draft", DraftModel(id = 7L))
            .putExtra("activity_id", "a1").putExtra("moment_text", "#草莓#今晚的现场真的太好听了")
            .putExtra("topic_models", arrayListOf(TopicModel("草莓", "h1")))
            .putParcelableArrayListExtra("select_artists", arrayListOf(Artist(id = "ar2")))
            .putParcelableArrayListExtra("local_medias", arrayListOf(photo))
        // create() and then startCommand(flags 0, startId 1) run onStartCommand. The upload and
        // POST finish later, so the test polls.
        Robolectric.buildService(PublishMomentService::class.java, feeling).create().startCommand(0, 1)
        assertTrue(waitFor { server.requests("POST", "simulv2/feeling").isNotEmpty() })
        // While it sends, the service records the draft's id, 7, under "sending_draft".
        assertEquals(7L, SimulDataPrefs.preferences.getLong("sending_draft", 0L))
        val body = JSON.parseObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        assertEquals("a1", body.getString("activityId"))
        assertEquals("h1", body.getJSONArray("hashtags").getJSONObject(0).getString("id"))
        assertEquals("ar2", body.getJSONArray("artistIds").getString(0))
        // The stubbed reply says TEXT, but the attached photo makes the request type IMAGE.
        assertEquals("IMAGE", body.getString("type"))
        assertArrayEquals(File(photo.path).readBytes(), server.uploaded(body.getString("keys")))

        // "is_post" sends this intent to the post endpoint instead of the feeling endpoint.
        val post = Intent(app, PublishMomentService::class.java).putExtra("is_post", true)
            .putExtra("moment_text", "明天一起去草莓音乐节吧")
        // A separate service instance with startId 2. With no media the post goes out as TEXT.
        Robolectric.buildService(PublishMomentService::class.java, post).create().startCommand(0, 2)
        assertTrue(waitFor { server.requests("POST", "simulv2/post").isNotEmpty() })
        assertEquals("TEXT", JSON.parseObject(server.requests("POST", "simulv2/post").single().body.readUtf8()).getString("type"))
    }
}
