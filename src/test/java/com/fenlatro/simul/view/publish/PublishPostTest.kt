package com.fenlatro.simul.view.publish

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.nextStarted
import com.fenlatro.simul.view.signin.open
import com.fenlatro.simul.view.signin.tap
import com.fenlatro.simul.view.signin.type
import com.fenlatro.simul.view.signin.waitFor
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
import org.robolectric.shadows.ShadowToast

/** J60, a text dynamic tied to an event, from PublishPostActivity with its "activity_id" extra. */
@RunWith(RobolectricTestRunner::class)
class PublishPostTest {

    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pictures() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
    }

    @After
    fun close() = server.close()

    @Test
    fun j60ADynamicAboutAnEventIsPostedAndShownOnMain() {
        server.put("GET", "simulv2/activity/info/basic", """{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"}}""")
        server.put("POST", "simulv2/post", """{"post":{"post":{"id":"p1","content":"明天一起去草莓音乐节吧","createTime":1700000000000}}}""")
        val publish = open<PublishPostActivity>(Intent(app, PublishPostActivity::class.java).putExtra("activity_id", "a1"))
        assertTrue(waitFor { server.requests("GET", "simulv2/activity/info/basic").isNotEmpty() })
        assertEquals("a1", server.requests("GET", "simulv2/activity/info/basic")[0].requestUrl!!.queryParameter("activityId"))

        publish.type(R.id.moment, "想去")
        publish.tap(R.id.publish)
        assertEquals("请至少输入10个字", ShadowToast.getTextOfLatestToast())

        publish.type(R.id.moment, "明天一起去草莓音乐节吧")
        publish.tap(R.id.publish)
        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val moment = toMain.getParcelableExtra<Moment>("moment")!!
        assertEquals("POST", moment.type)
        assertEquals(1700000000000L, moment.createTime)
        val body = JSON.parseObject(server.requests("POST", "simulv2/post").single().body.readUtf8())
        assertEquals("a1", body.getString("activityId"))
        assertEquals("明天一起去草莓音乐节吧", body.getString("content"))
        assertEquals("TEXT", body.getString("type"))
    }
}
