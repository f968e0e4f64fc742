package com.fenlatro.simul.view.signin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.standin.ApiStandIn
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Runs the main looper until [done] holds, or 8 seconds pass (answers come back on Rx threads). */
fun waitFor(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 8000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        if (done()) return true
        Thread.sleep(5)
    }
    return false
}

/** The activity [from] starts next, waiting for the server's answer. */
fun nextStarted(from: Activity): Intent? {
    waitFor { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).nextStartedActivity
}

inline fun <reified A : Activity> open(intent: Intent): A =
    Robolectric.buildActivity(A::class.java, intent).setup().get()

fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

/** The list's own scroll listeners see a downward scroll that stops at its end. */
fun scrollToEnd(list: RecyclerView) {
    val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list)
    for (listener in (listeners as List<*>?).orEmpty().filterIsInstance<RecyclerView.OnScrollListener>()) {
        listener.onScrolled(list, 0, 40)
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE)
    }
}

/** The 首页 tab loads as the main screen opens: empty answers, so no failure toast follows. */
fun ApiStandIn.emptyHome() {
    val empty = """{"pageInfo":{"size":0},"items":[]}"""
    listOf("POST adapi/banner/list", "POST simulv2/index/activity/intro", "POST simulv2/index/scene/intro",
        "GET simulv2/tag/index").forEach { put(it.substringBefore(' '), it.substringAfter(' '), empty) }
}

/** What the app handed to the WeChat SDK's API, read back from the intent the SDK sends to WeChat. */
fun sentToWeChat(): SendMessageToWX.Req {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    org.junit.Assert.assertEquals("com.tencent.mm", intent.component!!.packageName)
    return SendMessageToWX.Req(intent.extras!!)
}

/** WeChat as the host has it: installed, with an open-SDK level that takes mini-program cards. */
fun weChatInstalled() = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
    android.content.pm.PackageInfo().also { p ->
        p.packageName = "com.tencent.mm"
        p.applicationInfo = android.content.pm.ApplicationInfo().also {
            it.packageName = "com.tencent.mm"
            it.metaData = android.os.Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000) }
        }
    })
