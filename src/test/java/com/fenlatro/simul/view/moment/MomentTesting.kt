/*
 * Helpers the moment tests call. host resets the stored login and app data and, when asked, stores
 * the signed-in user u1; it belongs in a test's set-up, before any activity is built, so the
 * screens read what it leaves. waitFor runs Robolectric's main looper in 50 ms steps until a
 * condition holds. texts collects the visible text of a view tree. momentJson builds one feed
 * moment as JSON for the server to return; for example, simulVal 3 gives isSimul 1, curSimulVal 3,
 * simulCount 1 and totalSimulVal 3, while the default 0 sets all four to 0.
 */
package com.fenlatro.simul.view.moment

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.storage.LoginAccountPrefs
import com.alibaba.fastjson.JSON
import app.storage.SimulDataPrefs
import com.fenlatro.simul.model.User
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** What the moment tests share: the host's set-up, a signed-in user, waiting, and reading the screen. */
object MomentTesting {

    /**
     * Registers Picasso's provider under the app's authority so Picasso can be reached in the
     * test, then clears both prefs so nothing stored by an earlier test remains.
     */
    fun host(signedIn: Boolean) {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.fenlatro.simul.com.squareup.picasso")
        LoginAccountPrefs.remove()
        SimulDataPrefs.remove()
        if (signedIn) {
            LoginAccountPrefs.user = JSON.parseObject("""{"id":"u1","nickname":"我"}""", User::class.java)
            LoginAccountPrefs.put("current_login", "u1")
        }
    }

    /** Runs the main looper until [done] holds, or 8 seconds pass. */
    fun waitFor(done: () -> Boolean): Boolean {
        // 160 steps of 50 ms give 8 s of looper time; the 5 ms sleep gives other threads real time
        // to deliver their replies between steps.
        repeat(160) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(5)
        }
        // done is checked once more, so false means the condition still did not hold after the
        // last step.
        return done()
    }

    /**
     * Walks depth-first in child order; a TextView, including subclasses such as Button and
     * EditText, counts only when isShown, which also needs every ancestor to be visible.
     */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** A moment of the given type (FEELING or POST) with this id and text, as the API sends it. */
    fun momentJson(type: String, id: String, content: String, simulVal: Int = 0, author: String = "u2") = if (type == "POST")
        """{"type":"POST","createTime":1700000000000,"post":{"post":{"id":"$id","content":"$content","type":"TEXT","createTime":1700000000000},
           "user":{"id":"$author","nickname":"小北"},"simul":{"isSimul":${if (simulVal > 0) 1 else 0},"curSimulVal":$simulVal},"st":{"simulCount":${if (simulVal > 0) 1 else 0},"totalSimulVal":$simulVal}}}"""
    else
        """{"type":"FEELING","createTime":1700000000000,"feeling":{"feeling":{"id":"$id","content":"$content","type":"TEXT","createTime":1700000000000},
           "user":{"id":"$author","nickname":"小北"},"activity":{"id":"a1","title":"夏夜现场"},"simul":{"isSimul":${if (simulVal > 0) 1 else 0},"curSimulVal":$simulVal},"st":{"simulCount":${if (simulVal > 0) 1 else 0},"totalSimulVal":$simulVal}}}"""
}
