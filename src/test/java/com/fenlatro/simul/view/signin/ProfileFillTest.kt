/*
 * Walks the profile-completion screens ProfileFill1, ProfileFill2 and ProfileFill3 under
 * Robolectric, opening each one with open from the start intent the previous screen recorded. The
 * signed-in user in LoginAccountPrefs decides whether step 1 may go on: signedIn sets the
 * profileSupplement flags. updated queues the profile endpoint's reply that the app saves as the
 * new user. Avatar picking goes through the pick helper, which feeds a gallery result back, and
 * the upload token and profile endpoints are checked through the recorded requests. The "source"
 * extra is carried through each step and chooses where the last step lands.
 */
package com.fenlatro.simul.view.signin

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.User
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.city.SelectCityActivity
import com.fenlatro.simul.view.main.MainActivity
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.entity.LocalMedia
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Completing the profile, ProfileFill1 -> 2 -> 3 -> MainActivity. Nothing in the code starts step 1 yet. */
@RunWith(RobolectricTestRunner::class)
class ProfileFillTest {

    /**
     * A fresh server per test instance, closed in close().
     */
    private val server = ApiStandIn().pointAppHere()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun registered() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.remove()
        // Each test starts from a signed-in user whose basic and additional info count as given
        // (1). A test can override this by calling signedIn again.
        signedIn("""{"basicInfo":1,"additionalInfo":1}""")
    }

    @After
    fun close() = server.close()

    /**
     * Stores a user u1 "阿尔" with the given profileSupplement JSON and city. The empty default city
     * goes in as an empty string.
     */
    private fun signedIn(supplement: String, city: String = "") = LoginAccountPrefs.setUser(JSON.parseObject(
        """{"id":"u1","nickname":"阿尔","city":"$city","profileSupplement":$supplement}""", User::class.java))

    /**
     * step1 opens the first step with the "source" extra, which the later steps pass on.
     */
    private fun step1(source: String) =
        open<ProfileFill1Activity>(Intent(app, ProfileFill1Activity::class.java).putExtra("source", source))

    /**
     * Queues the profile update reply. Each field string is a ready JSON pair, and the pairs are
     * joined with commas into the returned user, whose supplement is always complete.
     */
    private fun updated(vararg fields: String) = server.put("POST", "simulv2/personal/profile",
        """{"result":true,"msg":"","user":{"id":"u1","nickname":"阿尔",${fields.joinToString(",")},"profileSupplement":{"basicInfo":1,"additionalInfo":1}}}""")

    /** The gallery (a host app) hands back the picked, sandbox-copied file. PictureSelector drops a tap within 800 ms of the last one, so the user taps again. */
    private fun pick(fill1: ProfileFill1Activity, path: String) {
        // The lambda both taps and checks. peekNextStartedActivityForResult does not consume the
        // start, so the loop ends as soon as a tap opens the gallery.
        waitFor { fill1.tap(R.id.select_avatar_image); shadowOf(fill1).peekNextStartedActivityForResult() != null }
        val gallery = shadowOf(fill1).nextStartedActivityForResult
        // The for-result start is also recorded as a plain start. Asserting that it is the same
        // intent also drains it from the plain queue.
        assertEquals(gallery.intent, shadowOf(fill1).nextStartedActivity)
        assertEquals(PictureConfig.CHOOSE_REQUEST, gallery.requestCode)
        // Both path fields point to the same sandbox copy.
        val picked = LocalMedia().also { it.path = path; it.androidQToPath = path }
        shadowOf(fill1).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, arrayListOf(picked)))
    }

    /**
     * Writes 3000 bytes, each (i * 7) kept to its low 8 bits, into picked.jpg, overwriting the
     * file on every call.
     */
    private fun photo() = File(app.cacheDir, "picked.jpg").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }

    @Test
    fun j08ThePickedAvatarGoesUpAndTheProfileKeepsItsKey() {
        // Flags 0 mark basic info as missing, unlike the @Before user.
        signedIn("""{"basicInfo":0,"additionalInfo":0}""")
        val fill1 = step1("regist")
        val token = ApiStandIn.uploadToken("simul", """{"code":200,"data":{"key":$(key)}}""")
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"$token"}""")
        updated(""""avatarUrl":"https://img.example/fill1-avatar.jpg"""")
        val photo = photo()
        pick(fill1, photo.path)

        assertTrue(waitFor { server.requests("POST", "simulv2/personal/profile").isNotEmpty() })
        // The key is sent under "avartarKey" and is 32 characters long. The bytes stored under it
        // must be exactly the picked file.
        val key = JSON.parseObject(server.requests("POST", "simulv2/personal/profile").single().body.readUtf8()).getString("avartarKey")
        assertEquals(32, key.length)
        assertArrayEquals(photo.readBytes(), server.uploaded(key))
        // The avatarUrl from the update reply replaces the stored user's avatar.
        assertTrue(waitFor { LoginAccountPrefs.getUser()!!.avatarUrl == "https://img.example/fill1-avatar.jpg" })
        fill1.tap(R.id.next_step_button)
        // Once the avatar is saved, next moves on to step 2.
        assertEquals(ProfileFill2Activity::class.java.name, shadowOf(fill1).nextStartedActivity.component!!.className)
    }

    @Test
    fun j08FillTheProfileStepByStepThenMain() {
        val fill1 = step1("regist")
        assertEquals("阿尔", fill1.findViewById<TextView>(R.id.nickname_text).text.toString())
        fill1.tap(R.id.next_step_button)
        val toFill2 = shadowOf(fill1).nextStartedActivity
        // Step 1 passes its "source" on to step 2.
        assertEquals("regist", toFill2.getStringExtra("source"))

        val fill2 = open<ProfileFill2Activity>(toFill2)
        fill2.tap(R.id.city_text)
        val toCity = shadowOf(fill2).nextStartedActivityForResult
        // Drains the plain-start copy of the city picker's start.
        assertEquals(toCity.intent, shadowOf(fill2).nextStartedActivity)
        assertEquals(SelectCityActivity::class.java.name, toCity.intent.component!!.className)
        updated(""""city":"上海"""")
        // Feeds a picked city back as if SelectCityActivity had returned. This sends one profile
        // update with city "上海".
        shadowOf(fill2).receiveResult(toCity.intent, Activity.RESULT_OK, Intent().putExtra("city", City("上海", "310000")))
        assertTrue(waitFor { fill2.findViewById<TextView>(R.id.city_text).text.toString() == "上海" })
        assertEquals("上海", JSON.parseObject(server.requests("POST", "simulv2/personal/profile").single().body.readUtf8()).getString("city"))
        // The stored user takes the city from the update reply.
        assertEquals("上海", LoginAccountPrefs.getUser()!!.city)
        fill2.tap(R.id.next_step_button)

        // The signal choices come from the profile constant endpoint, which is asked for fieldType
        // "SIGN".
        server.put("POST", "simulv2/personal/profile/constant", """["一起去看演出吗","求同好"]""")
        val fill3 = open<ProfileFill3Activity>(shadowOf(fill2).nextStartedActivity)
        val signals = fill3.findViewById<RecyclerView>(R.id.signal_recycler_view)
        // Waits until the second choice, "求同好", has a view holder.
        assertTrue(waitFor { signals.findViewHolderForAdapterPosition(1) != null })
        assertEquals("SIGN", JSON.parseObject(server.requests("POST", "simulv2/personal/profile/constant").single().body.readUtf8()).getString("fieldType"))
        signals.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping a choice copies it into signal_text.
        assertEquals("求同好", fill3.findViewById<TextView>(R.id.signal_text).text.toString())
        updated(""""city":"上海"""", """"signature":"求同好"""")
        fill3.tap(R.id.next_step_button)
        val toMain = nextStarted(fill3)!!
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        // MainActivity still receives the "source" the flow started with.
        assertEquals("regist", toMain.getStringExtra("source"))
        assertEquals("求同好", JSON.parseObject(server.requests("POST", "simulv2/personal/profile").last().body.readUtf8()).getString("signature"))
        // Reaching MainActivity finishes all three steps.
        assertTrue(fill3.isFinishing && fill2.isFinishing && fill1.isFinishing)
    }

    @Test
    fun stepsHoldUntilTheirPartIsDoneAndTheSourceChoosesTheEnd() {
        // Basic info not yet given: step 1's next does nothing.
        signedIn("""{"basicInfo":0,"additionalInfo":0}""")
        val fill1 = step1("invite")
        fill1.tap(R.id.next_step_button)
        // With basic info missing, next starts nothing.
        assertNull(shadowOf(fill1).nextStartedActivity)

        // A picked avatar asks for an upload token first; a failed answer is shown.
        server.put("GET", "simulv2/qiniu/token", 500, "token 失败", null)
        pick(fill1, photo().path)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "token 失败" })
        // Exactly one token request was made, so the failure was not retried.
        assertEquals(1, server.requests("GET", "simulv2/qiniu/token").size)
        // A token the upload service refuses: its error is shown and nothing is saved.
        server.put("GET", "simulv2/qiniu/token", """{"uploadToken":"standin:forged:e30="}""")
        pick(fill1, photo().path)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.contains("bad token") == true })
        assertTrue(server.requests("POST", "simulv2/personal/profile").isEmpty())

        // An empty signal is refused; from an invite the end is MainActivity's second tab.
        server.put("POST", "simulv2/personal/profile/constant", """["一起去看演出吗","求同好"]""")
        val fill3 = open<ProfileFill3Activity>(Intent(app, ProfileFill3Activity::class.java).putExtra("source", "invite"))
        assertTrue(waitFor { fill3.findViewById<RecyclerView>(R.id.signal_recycler_view).findViewHolderForAdapterPosition(1) != null })
        // An empty signal is refused with a toast and nothing is started.
        fill3.tap(R.id.next_step_button)
        assertEquals("信号内容不能为空", ShadowToast.getTextOfLatestToast())
        updated(""""signature":"走起"""")
        fill3.type(R.id.signal_edit, "走起")
        fill3.tap(R.id.next_step_button)
        val toMain = nextStarted(fill3)!!
        // From "invite", MainActivity opens at tab_index 1.
        assertEquals(1, toMain.getIntExtra("tab_index", 0))
        assertEquals("invite", toMain.getStringExtra("source"))

        // "先这样" asks first, then closes the steps.
        val fill2 = open<ProfileFill2Activity>(Intent(app, ProfileFill2Activity::class.java))
        fill2.tap(R.id.just_so_text)
        // The confirmation dialog appears after the tap. Confirming it with the positive button
        // finishes step 2 and also step 1, which is still open from earlier in this test.
        waitFor { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { fill2.isFinishing && fill1.isFinishing })
    }
}
