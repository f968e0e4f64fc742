/*
 * Walks the sign-in screens under Robolectric against a local ApiStandIn server: phone number with
 * an SMS code, account with password, and a fixed test number. Each test starts signed out.
 * Answers are put on the server before the tap that sends the request, and results are read from
 * toasts, the next started intent, the recorded request bodies and LoginAccountPrefs. verifyPage()
 * is the shared first half of the phone flow: it sends a code and opens the code page that
 * SignInActivity starts. Checks that depend on an answer go through waitFor or nextStarted.
 */
package com.fenlatro.simul.view.signin

import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.view.View
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Phone + SMS code, account + password, test login: from SignInActivity on. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clears the stored accounts so every test starts signed out. The checks on current_login
        // and the account list rely on this.
        LoginAccountPrefs.remove()
    }

    @After
    fun close() = server.close()

    /**
     * open() runs the activity through setup, so its views are ready to be typed into and tapped.
     */
    private fun signIn() = open<SignInActivity>(Intent(app, SignInActivity::class.java))

    /**
     * Registers a successful code answer, types the number, taps send and asserts that the code
     * page comes next.
     */
    private fun verifyPage(mobile: String): SubmitVerifyCodeActivity {
        server.put("GET", "simulv2/common/verifyCode", """{"result":true,"msg":"验证码已发送"}""")
        val signIn = signIn()
        signIn.type(R.id.mobile, mobile)
        signIn.tap(R.id.send_check_code)
        // nextStarted waits for the intent and then takes it off the queue, so a later call sees
        // only what is started after this point.
        val next = nextStarted(signIn)!!
        assertEquals(SubmitVerifyCodeActivity::class.java.name, next.component!!.className)
        // The page is opened from the very intent SignInActivity built, so the number and area
        // code it carries reach the page.
        return open(next)
    }

    @Test
    fun j02PhoneAndCodeSignInStoresTheAccountAndAsksForTags() {
        server.put("POST", "simulv2/regist", """{"token":"t1","user":{"id":"u1","nickname":"阿尔","tags":""}}""")
        val verify = verifyPage("13800138000")
        // single() proves the code was requested exactly once. With no area picked, the code is
        // 86, and the purpose sent is LOGIN.
        val sent = server.requests("GET", "simulv2/common/verifyCode").single().requestUrl!!
        assertEquals("86", sent.queryParameter("areaCode"))
        assertEquals("13800138000", sent.queryParameter("phone"))
        assertEquals("LOGIN", sent.queryParameter("type"))
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        assertEquals("请输入+86 13800138000 收到的验证码", verify.findViewById<android.widget.TextView>(R.id.input_tips).text.toString())

        verify.type(R.id.editText, "4321")
        verify.tap(R.id.submit_button)
        // The user's tags string is empty, so the next screen is tag selection.
        assertEquals(SelectTagActivity::class.java.name, nextStarted(verify)!!.component!!.className)
        val body = JSON.parseObject(server.requests("POST", "simulv2/regist").single().body.readUtf8())
        assertEquals("4321", body.getString("verifyCode"))
        assertEquals("13800138000", body.getString("phone"))
        // The token is stored under the user id, and current_login holds that id.
        assertEquals("t1", LoginAccountPrefs.getString("u1"))
        assertEquals("u1", LoginAccountPrefs.getString("current_login"))
        assertEquals("阿尔", LoginAccountPrefs.getUser()!!.nickname)
        assertTrue(verify.isFinishing)
    }

    @Test
    fun emptyFieldsAreRefusedAndAFailedAnswerIsShown() {
        val signIn = signIn()
        // Both empty-field checks run before any request. requests() with no arguments lists every
        // recorded request, so an empty result proves nothing was sent.
        signIn.tap(R.id.send_check_code)
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
        signIn.tap(R.id.login_type)
        signIn.type(R.id.account_text, "venue1")
        signIn.tap(R.id.busi_login)
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests().isEmpty())
        // A wrong password, and a number the server finds malformed: the server's word, and no next screen.
        server.put("POST", "simulv2/blogin", 401, "账号或密码错误", null)
        signIn.type(R.id.password_text, "wrong")
        signIn.tap(R.id.busi_login)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" })
        server.put("GET", "simulv2/common/verifyCode", 400, "手机号格式不正确", null)
        signIn.tap(R.id.login_type)
        signIn.type(R.id.mobile, "1380")
        signIn.tap(R.id.send_check_code)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "手机号格式不正确" })
        // Neither failure starts a screen or closes the sign-in page.
        assertNull(shadowOf(signIn).nextStartedActivity)
        assertFalse(signIn.isFinishing)

        // verifyPage opens a fresh sign-in page and code page; the failing sign-in above is left
        // as it was.
        val verify = verifyPage("13800138000")
        verify.tap(R.id.submit_button)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        server.put("POST", "simulv2/regist", 400, "验证码错误", null)
        verify.type(R.id.editText, "0000")
        verify.tap(R.id.submit_button)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        assertFalse(verify.isFinishing)
        // An empty string, not null, is what LoginAccountPrefs returns for a missing key here, so
        // it shows the failed code saved no account.
        assertEquals("", LoginAccountPrefs.getString("current_login"))
    }

    @Test
    fun theLoginAnswerChoosesTheNextScreen() {
        // An answer without a token stores nothing but the user and stays.
        server.put("POST", "simulv2/regist", """{"user":{"id":"u1","tags":""}}""")
        // verify is a var because each case below opens a new code page through verifyPage.
        var verify = verifyPage("13800138000")
        verify.type(R.id.editText, "4321")
        verify.tap(R.id.submit_button)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "登录接口没有返回token" })
        assertNull(shadowOf(verify).nextStartedActivity)

        // The BINDWX action offers WeChat binding, with the action handed on.
        server.put("POST", "simulv2/regist", """{"token":"t1","user":{"id":"u1","tags":"摇滚"},"action":{"type":"BINDWX","canSkip":true}}""")
        verify = verifyPage("13800138000")
        verify.type(R.id.editText, "4321")
        verify.tap(R.id.submit_button)
        // The action from the answer is passed on as a Parcelable extra named action.
        val bind = nextStarted(verify)!!
        assertEquals(BindWXActivity::class.java.name, bind.component!!.className)
        assertEquals("BINDWX", bind.getParcelableExtra<com.fenlatro.simul.model.Action>("action")!!.type)

        // A user who has tags goes straight to the main screen.
        server.put("POST", "simulv2/regist", """{"token":"t2","user":{"id":"u2","tags":"摇滚"}}""")
        // A 12-digit number: the hint keeps the first and last four digits, masks the middle, and
        // still shows +86 as the area code.
        verify = verifyPage("852912345678")
        assertEquals("请输入+86 8529 **** 5678收到的验证码", verify.findViewById<android.widget.TextView>(R.id.input_tips).text.toString())
        verify.type(R.id.editText, "4321")
        verify.tap(R.id.submit_button)
        assertEquals(MainActivity::class.java.name, nextStarted(verify)!!.component!!.className)
        // The first answer in this test had no token, so only u1 from the BINDWX case and u2 are
        // listed, most recent first.
        assertEquals(listOf("u2", "u1"), LoginAccountPrefs.getUsers("login_account").map { it.id })
    }

    @Test
    fun j03AccountAndPasswordSignIn() {
        server.put("POST", "simulv2/blogin", """{"token":"b1","user":{"id":"v1","nickname":"场地","type":2}}""")
        val signIn = signIn()
        // login_type switches to the account-and-password layout and relabels itself with the way
        // back.
        signIn.tap(R.id.login_type)
        assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.busi_login_layout).visibility)
        assertEquals(View.GONE, signIn.findViewById<View>(R.id.user_login_layout).visibility)
        assertEquals("切换至普通用户登录", signIn.findViewById<android.widget.TextView>(R.id.login_type).text.toString())
        signIn.type(R.id.account_text, "venue1")
        signIn.type(R.id.password_text, "secret")
        signIn.tap(R.id.busi_login)

        assertEquals(MainActivity::class.java.name, nextStarted(signIn)!!.component!!.className)
        // The account travels as username and the password as psw in the JSON body.
        val body = JSON.parseObject(server.requests("POST", "simulv2/blogin").single().body.readUtf8())
        assertEquals("venue1", body.getString("username"))
        assertEquals("secret", body.getString("psw"))
        assertEquals("b1", LoginAccountPrefs.getString("v1"))
        assertTrue(signIn.isFinishing)
    }

    @Test
    fun j06TheFixedNumberOpensTestLoginWhosePasswordIsSentAsTheCode() {
        server.put("POST", "simulv2/regist", """{"token":"t9","user":{"id":"u9","tags":"民谣"}}""")
        val signIn = signIn()
        signIn.type(R.id.mobile, "19900000000")
        signIn.tap(R.id.send_check_code)
        val next = shadowOf(signIn).nextStartedActivity
        assertEquals(TestLoginActivity::class.java.name, next.component!!.className)
        assertTrue(server.requests().isEmpty())

        val test = open<TestLoginActivity>(next)
        test.tap(R.id.submit_button)
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast())
        test.type(R.id.editText, "pw1234")
        test.tap(R.id.submit_button)
        assertEquals(MainActivity::class.java.name, nextStarted(test)!!.component!!.className)
        val body = JSON.parseObject(server.requests("POST", "simulv2/regist").single().body.readUtf8())
        assertEquals("19900000000", body.getString("phone"))
        assertEquals("pw1234", body.getString("verifyCode"))
        assertEquals("u9", LoginAccountPrefs.getString("current_login"))
    }

    @Test
    fun thePickedAreaCodeIsTheOneSent() {
        server.put("GET", "simulv2/common/verifyCode", """{"result":true,"msg":"验证码已发送"}""")
        val signIn = signIn()
        signIn.tap(R.id.area_code_text)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 3, 3L)
        assertEquals("+886", signIn.findViewById<android.widget.TextView>(R.id.area_code_text).text.toString())
        signIn.type(R.id.mobile, "912345678")
        signIn.tap(R.id.send_check_code)
        assertTrue(waitFor { server.requests("GET", "simulv2/common/verifyCode").isNotEmpty() })
        assertEquals("886", server.requests("GET", "simulv2/common/verifyCode").single().requestUrl!!.queryParameter("areaCode"))
    }

    @Test
    fun aTestLoginAnsweredWithAnotherActionStillGoesOn() {
        server.put("POST", "simulv2/regist", """{"token":"t9","user":{"id":"u9","tags":"民谣"},"action":{"type":"BINDPHONE","canSkip":false}}""")
        val signIn = signIn()
        signIn.type(R.id.mobile, "19900000000")
        signIn.tap(R.id.send_check_code)
        val test = open<TestLoginActivity>(shadowOf(signIn).nextStartedActivity)
        test.type(R.id.editText, "pw1234")
        test.tap(R.id.submit_button)
        assertEquals(MainActivity::class.java.name, nextStarted(test)!!.component!!.className)
    }
}
