/*
 * Drives the profile editor and its per-field screens (nickname, profession, gender, emotion)
 * under Robolectric and checks what each screen posts to simulv2/personal/profile and how it
 * reacts. Every test starts with user u1 written into LoginAccountPrefs and a successful profile
 * reply, and a test may replace a reply with server.put before opening a screen. Screens are
 * driven by view clicks and toolbar menu actions. Each asynchronous result is awaited with until,
 * which pumps the main looper until a condition holds or eight seconds pass, and saved() then
 * reads the single recorded update body.
 */
package com.fenlatro.simul.view.main.profile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Editing my profile, each field screen saving through the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileModifyActivityTest {

    /**
     * A new server per test instance, closed in close after each test.
     */
    private val server = ApiStandIn().pointAppHere()

    @Before
    fun signedIn() {
        // Registers Picasso's content provider under the app's authority before any screen is
        // built, because these screens are given avatarUrl values.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // The signed-in user; the editor's user lookup is expected to send this id as the userId
        // query parameter.
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明","avatarUrl":"https://img.example/a.jpg"}""")
        // Default success reply for every save; aRefusedSaveKeepsTheScreenOpenWithTheMessage
        // replaces it with a 500 answer.
        server.put("POST", "simulv2/personal/profile", """{"result":true,"msg":""}""")
    }

    @After
    fun close() = server.close()

    /**
     * Polls until condition is true, failing with "waited for <what>" once 8000 ms of real time
     * pass. Each pass advances the main looper by 50 ms of simulated time and sleeps 5 ms of real
     * time, so replies arriving on other threads get a chance to post back.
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
     * Retargets the given intent at type, which changes the caller's Intent object, and runs the
     * create, start and resume steps through setup.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    /**
     * Fires the toolbar menu item as a tap would, then drains the main looper so the work the item
     * posts has run before the test asserts.
     */
    private fun Activity.menu(id: Int) {
        findViewById<Toolbar>(R.id.tool_bar).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The body of the one profile update the screen sent. */
    private fun saved(): JSONObject {
        // Waits for at least one update, then single() fails if the screen sent more than one.
        until("the update") { server.requests("POST", "simulv2/personal/profile").isNotEmpty() }
        return JSONObject(server.requests("POST", "simulv2/personal/profile").single().body.readUtf8())
    }

    @Test
    fun changeTheNicknameFromTheProfileEditor() {
        server.put("GET", "simulv2/user", """{"user":{"id":"u1","nickname":"小明","city":"上海","avatarUrl":"https://img.example/a.jpg"}}""")
        // The controller is kept so the editor can later be taken through pause, stop, restart and
        // resume.
        val controller = Robolectric.buildActivity(ProfileModifyActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProfileModifyActivity::class.java)).setup()
        val editor = controller.get()
        // The city appearing means the GET reply has been applied to the views.
        until("the user") { editor.findViewById<TextView>(R.id.city_text).text.toString() == "上海" }
        assertEquals("u1", server.requests("GET", "simulv2/user").last().requestUrl!!.queryParameter("userId"))

        editor.findViewById<TextView>(R.id.nickname_text).performClick()
        // Robolectric only records started activities, so the nickname screen is built by hand
        // from the recorded intent.
        val next = shadowOf(editor).nextStartedActivity
        assertEquals("小明", next.getStringExtra("nickname"))
        val nickname = open(NicknameActivity::class.java, next)
        assertEquals("小明", nickname.findViewById<EditText>(R.id.nickname_edit).text.toString())
        nickname.findViewById<EditText>(R.id.nickname_edit).setText("阿明")
        nickname.menu(R.id.menu_ok)

        assertEquals("阿明", saved().getString("name"))
        until("the screen to close") { nickname.isFinishing }

        // Back on the editor, the user is loaded again and shows the change.
        server.put("GET", "simulv2/user", """{"user":{"id":"u1","nickname":"阿明","city":"上海","avatarUrl":"https://img.example/a.jpg"}}""")
        // Returning to the editor goes through restart and resume; the test expects the editor to
        // fetch the user again there and show the reply registered just above.
        controller.pause().stop().restart().start().resume()
        until("the new nickname") { editor.findViewById<TextView>(R.id.nickname_text).text.toString() == "阿明" }
    }

    @Test
    fun aBlankNicknameOrProfessionIsNotSent() {
        // Three spaces count as blank and are refused with a toast.
        val nickname = open(NicknameActivity::class.java)
        nickname.findViewById<EditText>(R.id.nickname_edit).setText("   ")
        nickname.menu(R.id.menu_ok)
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())

        // The profession choices come from this POST as a bare JSON array, and two entries should
        // give two radio buttons; pressing ok with none chosen is refused.
        server.put("POST", "simulv2/personal/profile/constant", """["学生","设计师"]""")
        val profession = open(ProfessionActivity::class.java)
        until("the professions") { profession.findViewById<RadioGroup>(R.id.radio_group).childCount == 2 }
        profession.menu(R.id.ok)
        assertEquals("职业信息不能为空", ShadowToast.getTextOfLatestToast())
        // Neither refused screen sent an update, and the nickname screen stayed open.
        assertTrue(server.requests("POST", "simulv2/personal/profile").isEmpty())
        assertFalse(nickname.isFinishing)
    }

    @Test
    fun genderSendsTheChosenSexAndLight() {
        // Opening with sex 1 pre-checks the man button; choosing woman and the light option should
        // send sex 2 and sexLight 1.
        val gender = open(GenderActivity::class.java, Intent().putExtra("sex", 1).putExtra("sex_light", 2))
        assertTrue(gender.findViewById<RadioButton>(R.id.man_radio_button).isChecked)
        gender.findViewById<RadioButton>(R.id.woman_radio_button).performClick()
        gender.findViewById<RadioButton>(R.id.light_radio_button).performClick()
        gender.menu(R.id.menu_ok)

        val body = saved()
        assertEquals(2, body.getInt("sex"))
        assertEquals(1, body.getInt("sexLight"))
        until("the screen to close") { gender.isFinishing }
    }

    @Test
    fun aRefusedSaveKeepsTheScreenOpenWithTheMessage() {
        // A 500 answer with a message: the message must be toasted and the screen must not finish.
        server.put("POST", "simulv2/personal/profile", 500, "含有敏感词", null)
        val emotion = open(EmotionActivity::class.java, Intent().putExtra("love", 1))
        // Reset sends love 0 even though the screen was opened with love 1.
        emotion.findViewById<TextView>(R.id.reset_text).performClick()

        assertEquals(0, saved().getInt("love"))
        until("the refusal") { ShadowToast.showedToast("含有敏感词") }
        assertFalse(emotion.isFinishing)
    }
}
