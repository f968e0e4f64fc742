package com.fenlatro.simul.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import com.fenlatro.simul.model.User
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** What the chat tests share: a signed-in user, waiting for answers, finding what shows. */
object ChatTestSupport {

    fun signIn(id: String = "u1") {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        SimulDataPrefs.remove()
        // A fresh start: no screen of an earlier run still listens to sends.
        io.rong.imkit.RongIM.getInstance().setSendMessageListener(null)
        LoginAccountPrefs.setUser(Gson().fromJson("""{"id":"$id","nickname":"我"}""", User::class.java))
        LoginAccountPrefs.put("current_login", id)
    }

    /** Idles the main looper until [done] holds or 5 s pass. */
    fun waitFor(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return done()
    }

    /** The shown TextViews under [root] whose text contains [text]. */
    fun texts(root: View, text: String): List<TextView> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = if (root is TextView && root.text.toString().contains(text)) listOf(root) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), text) } else emptyList()
    }

    fun shows(root: View, text: String) = texts(root, text).isNotEmpty()

    /** The shown views under [root] described as [text] (image buttons). */
    fun described(root: View, text: String): List<View> =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.filter { it.isShown }

    /** A message already in the chat's history (sent or received before the run looks). */
    fun inHistory(message: io.rong.imlib.model.Message) {
        io.rong.imlib.RongIMClient.getInstance().storeMessage(message)
    }
}
