/*
 * Plays the WeChat app's part in sign-in and binding. weChatAnswers builds the SDK's auth response
 * and delivers it through the SDK's own message channel, so WXEntryActivity starts from the same
 * kind of intent the host would send. The entry posts the auth code to the local ApiStandIn
 * server, and each test follows the intent it starts next: phone binding, tag selection, the main
 * screen, or finishing with a toast. The state string chooses the route: from_wx_login goes to
 * simulv2/authorize, and from_phone_bindwx goes to simulv2/regist/bindWx. Every test starts signed
 * out.
 */
package com.fenlatro.simul.view.signin

import android.content.Intent
import android.os.Bundle
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.wxapi.WXEntryActivity
import com.squareup.picasso.PicassoProvider
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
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

/** Sign in with WeChat, bind WeChat. The WeChat app is the host here: the run hands its answer in. */
@RunWith(RobolectricTestRunner::class)
class WeChatSignInTest {

    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.remove()
    }

    @After
    fun close() = server.close()

    /** What WeChat sends back to the app's WXEntryActivity after an auth request, through the SDK's own channel. */
    private fun weChatAnswers(code: String, state: String, errCode: Int = BaseResp.ErrCode.ERR_OK): WXEntryActivity {
        // The response carries the auth code, the state that chooses the route, and an error code
        // that defaults to success.
        val resp = SendAuth.Resp().also { it.code = code; it.state = state; it.errCode = errCode }
        val bundle = Bundle().also { resp.toBundle(it) }
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        // send starts an activity in the target package. Robolectric records that start instead of
        // running it, so the intent is read back and the entry activity is built from it.
        MMessageActV2.send(app, MMessageActV2.Args().also {
            it.targetPkgName = app.packageName
            it.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            it.bundle = bundle
        })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun j04WeChatSignInThatMustRegisterAPhone() {
        val signIn = open<SignInActivity>(Intent(app, SignInActivity::class.java))
        // This test never installs the WeChat package, so the login button only raises the install
        // toast.
        signIn.tap(R.id.wechat_login_button)
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())

        // A REGIST action with no user: nothing is stored, and the token is passed to
        // BindPhoneActivity as an extra.
        server.put("POST", "simulv2/authorize", """{"token":"wx-t","action":{"type":"REGIST","canSkip":false}}""")
        val entry = weChatAnswers("auth-code-1", "from_wx_login")
        val toBind = nextStarted(entry)!!
        val body = JSON.parseObject(server.requests("POST", "simulv2/authorize").single().body.readUtf8())
        assertEquals("auth-code-1", body.getString("authorizationCode"))
        assertEquals("Android", body.getString("platform"))
        assertEquals(BindPhoneActivity::class.java.name, toBind.component!!.className)
        assertEquals("wx-t", toBind.getStringExtra("token"))
        assertEquals("", LoginAccountPrefs.getString("current_login"))

        server.put("GET", "simulv2/common/verifyCode", """{"result":true,"msg":"已发送"}""")
        server.put("POST", "simulv2/regist", """{"token":"t1","user":{"id":"u1","tags":""}}""")
        val bind = open<BindPhoneActivity>(toBind)
        bind.type(R.id.phone_edit, "13800138000")
        bind.tap(R.id.send_check_code)
        // Sending the code turns the same button into a 60-second countdown.
        assertEquals("还剩60s", bind.findViewById<android.widget.TextView>(R.id.send_check_code).text.toString())
        bind.type(R.id.verify_code_edit, "5678")
        bind.tap(R.id.bind_phone)
        assertEquals(MainActivity::class.java.name, nextStarted(bind)!!.component!!.className)
        // The code is requested with type REGIST here, not the LOGIN used on the sign-in page.
        assertEquals("REGIST", server.requests("GET", "simulv2/common/verifyCode").single().requestUrl!!.queryParameter("type"))
        val regist = server.requests("POST", "simulv2/regist").single()
        // The WeChat token goes as the accessToken query parameter, and the typed code goes in the
        // JSON body.
        assertEquals("wx-t", regist.requestUrl!!.queryParameter("accessToken"))
        assertEquals("5678", JSON.parseObject(regist.body.readUtf8()).getString("verifyCode"))
        assertEquals("t1", LoginAccountPrefs.getString("u1"))
    }

    @Test
    fun theWeChatAnswerChoosesTheNextStep() {
        // BINDPHONE: the account is stored first, then the phone is bound through bindPhone.
        server.put("POST", "simulv2/authorize", """{"token":"t2","user":{"id":"u2","tags":""},"action":{"type":"BINDPHONE","canSkip":false}}""")
        val toBind = nextStarted(weChatAnswers("c2", "from_wx_login"))!!
        // The authorize answer already has a user, so it is stored as soon as the answer arrives,
        // before the phone page opens.
        assertEquals("u2", LoginAccountPrefs.getString("current_login"))
        val bind = open<BindPhoneActivity>(toBind)
        // An empty phone or code is refused before any request is made.
        bind.tap(R.id.bind_phone)
        assertEquals("手机号验证码均不能为空", ShadowToast.getTextOfLatestToast())
        bind.type(R.id.phone_edit, "13800138000")
        bind.type(R.id.verify_code_edit, "5678")
        server.put("POST", "simulv2/regist/bindPhone", """{"token":"t2","user":{"id":"u2","tags":"摇滚"}}""")
        bind.tap(R.id.bind_phone)
        assertEquals(MainActivity::class.java.name, nextStarted(bind)!!.component!!.className)

        // No action and no tags: tag selection.
        server.put("POST", "simulv2/authorize", """{"token":"t3","user":{"id":"u3","tags":""}}""")
        assertEquals(SelectTagActivity::class.java.name, nextStarted(weChatAnswers("c3", "from_wx_login"))!!.component!!.className)

        // A refused sign-in closes the entry with the server's message; a cancelled auth sends nothing.
        server.put("POST", "simulv2/authorize", 500, "授权码无效", null)
        val refused = weChatAnswers("c4", "from_wx_login")
        // The refusal finishes the entry only after the answer arrives, hence waitFor. The
        // cancelled auth finishes at once and sends nothing, so three authorize requests remain,
        // for c2, c3 and c4.
        assertTrue(waitFor { refused.isFinishing })
        assertEquals("授权码无效", ShadowToast.getTextOfLatestToast())
        val cancelled = weChatAnswers("", "from_wx_login", BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("用户取消授权", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.isFinishing)
        assertEquals(3, server.requests("POST", "simulv2/authorize").size)
    }

    @Test
    fun j05BindWeChatAfterPhoneSignInOrSkip() {
        // A stored user with empty tags decides where Skip leads.
        LoginAccountPrefs.setUser(JSON.parseObject("""{"id":"u1","tags":""}""", com.fenlatro.simul.model.User::class.java))
        val offer = Intent(app, BindWXActivity::class.java).putExtra("action", Action("BINDWX", true))
        // Skipping goes to tag selection while the stored user has no tags.
        val skip = open<BindWXActivity>(offer)
        skip.tap(R.id.skip_bind)
        // Skip starts its screen without a request, so the intent is read directly with no
        // waiting.
        assertEquals(SelectTagActivity::class.java.name, shadowOf(skip).nextStartedActivity.component!!.className)

        val bindWx = open<BindWXActivity>(offer)
        bindWx.tap(R.id.bind_button)
        // WeChat is not installed here either, so binding stops at the toast.
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast())

        server.put("POST", "simulv2/regist/bindWx", """{"token":"t1","user":{"id":"u1","tags":"摇滚"}}""")
        // The from_phone_bindwx state sends the code to bindWx instead of authorize. The answer's
        // user now has tags, so the main screen follows.
        val entry = weChatAnswers("c5", "from_phone_bindwx")
        assertEquals(MainActivity::class.java.name, nextStarted(entry)!!.component!!.className)
        assertEquals("c5", JSON.parseObject(server.requests("POST", "simulv2/regist/bindWx").single().body.readUtf8()).getString("authorizationCode"))
        assertNull(server.requests("POST", "simulv2/authorize").firstOrNull())
    }
}
