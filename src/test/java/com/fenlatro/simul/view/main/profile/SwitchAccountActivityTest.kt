/*
 * Seeds LoginAccountPrefs with three saved accounts, only two of which have a stored session
 * token, and taps rows of the account list. Each tap builds a fresh screen, gives its RecyclerView
 * a size so rows are bound, and clicks the row at the given adapter position. The tests then read
 * back the stored current user, the toast and the next activity started.
 */
package com.fenlatro.simul.view.main.profile

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.standin.ApiStandIn
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Switching between the accounts saved on this phone. */
@RunWith(RobolectricTestRunner::class)
class SwitchAccountActivityTest {

    private val server = ApiStandIn().pointAppHere()

    @Before
    fun twoSavedAccounts() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        // Clears whatever earlier tests left in the stored account data.
        LoginAccountPrefs.remove()
        LoginAccountPrefs.put("user_info", """{"id":"u1","nickname":"小明"}""")
        LoginAccountPrefs.put("current_login", "u1")
        // Three saved accounts; tokens are stored under the ids u1 and u2 only, so u3 has no
        // session.
        LoginAccountPrefs.put("login_account", """[{"id":"u1","nickname":"小明"},{"id":"u2","nickname":"小红"},{"id":"u3","nickname":"小刚"}]""")
        LoginAccountPrefs.put("u1", "token-1")
        LoginAccountPrefs.put("u2", "token-2")
    }

    @After
    fun close() = server.close()

    /**
     * Measuring and laying out the list at 1080x1920 makes the RecyclerView bind view holders,
     * without which findViewHolderForAdapterPosition returns null.
     */
    private fun tap(position: Int): SwitchAccountActivity {
        val page = Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
        // Four items: the three saved accounts plus a footer at position 3.
        assertEquals(4, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return page
    }

    @Test
    fun aSavedAccountWithItsSessionBecomesTheCurrentOne() {
        // Position 1 is u2, which has a token, so it becomes both the stored user and
        // current_login, and MainActivity opens.
        val page = tap(1)
        assertEquals("u2", LoginAccountPrefs.getUser()!!.id)
        assertEquals("u2", LoginAccountPrefs.getString("current_login"))
        assertEquals("切换成功", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAccountWithoutASessionOrTheFooterGoesToSignIn() {
        // Position 2 is u3, which has no token: the user stays u1 and sign-in opens.
        val page = tap(2)
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("u1", LoginAccountPrefs.getUser()!!.id)
        assertEquals(SignInActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        // The footer at position 3 also leads to sign-in.
        val more = tap(3)
        assertEquals(SignInActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
    }
}
