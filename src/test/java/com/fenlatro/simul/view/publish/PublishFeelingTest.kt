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
import com.fenlatro.simul.view.signin.open
import com.fenlatro.simul.view.signin.tap
import com.fenlatro.simul.view.signin.type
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

/** J59, a text feeling about an event, from PublishFeelingActivity as the event page opens it. */
@RunWith(RobolectricTestRunner::class)
class PublishFeelingTest {

    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pictures() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.remove3()
    }

    @After
    fun close() = server.close()

    private fun event(until: Long) = JSON.parseObject("""{"activity":{"id":"a1","name":"草莓音乐节","coverUrl":"https://img.example/a1.jpg"},
        "upLoadAccessConfigVo":{"imageMaxNumber":9,"textMaxLength":500,"videoMaxLength":60,"limitStartTime":0,"limitEndTime":$until}}""",
        ActivityDetail::class.java)

    private fun publisher(until: Long) = open<PublishFeelingActivity>(
        Intent(app, PublishFeelingActivity::class.java).putExtra("activity_detail", event(until)))

    @Test
    fun j59ATextFeelingIsCreatedAndShownOnMain() {
        server.put("POST", "simulv2/feeling", """{"type":"TEXT","feeling":{"feeling":{"id":"f1","content":"今晚的现场真的太好听了","createTime":1700000000000}}}""")
        val publish = publisher(Long.MAX_VALUE)
        publish.type(R.id.moment, "今晚的现场真的太好听了")
        publish.tap(R.id.publish)

        val toMain = nextStarted(publish)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        val moment = toMain.getParcelableExtra<Moment>("moment")!!
        assertEquals("FEELING", moment.type)
        assertEquals(1700000000000L, moment.createTime)
        val body = JSON.parseObject(server.requests("POST", "simulv2/feeling").single().body.readUtf8())
        assertEquals("a1", body.getString("activityId"))
        assertEquals("今晚的现场真的太好听了", body.getString("content"))
        assertEquals("TEXT", body.getString("type"))
    }

    @Test
    fun shortEmptyOrLateFeelingsAreRefused() {
        val publish = publisher(Long.MAX_VALUE)
        publish.tap(R.id.publish)
        assertEquals("至少需要填写文字感受信息", ShadowToast.getTextOfLatestToast())
        publish.type(R.id.moment, "太好听了")
        publish.tap(R.id.publish)
        assertEquals("请至少输入10个字", ShadowToast.getTextOfLatestToast())

        val late = publisher(1L)
        late.type(R.id.moment, "今晚的现场真的太好听了")
        late.tap(R.id.publish)
        assertEquals("当前时刻不能发表感受", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests("POST", "simulv2/feeling").isEmpty())
    }
}
