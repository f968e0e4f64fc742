package com.fenlatro.simul

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.fenlatro.simul.standin.ApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * The start command (README): starts the app from its launcher intent in Robolectric, with the API
 * stand-in running (answering from the JSON file named by -Dsimul.answers, else empty), and prints
 * each screen it reaches: the activity and its visible texts. Not a test: surefire runs it only when
 * named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        ApiStandIn().use { server ->
            System.getProperty("simul.answers")?.takeIf { it.isNotBlank() }?.let { server.putAll(Paths.get(it)) }
            server.pointAppHere()
            val app = RuntimeEnvironment.getApplication()
            // What a user grants at the system's permission prompts.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity = start(launch)
            while (true) {
                settle(activity)
                show(activity)
                val dialog = ShadowDialog.getLatestDialog()
                if (dialog is AlertDialog && dialog.isShowing) {
                    show(dialog)
                    println("> tap \"同意\"")
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    settle(activity)
                }
                val next = shadowOf(activity).nextStartedActivity ?: break
                activity = start(next)
            }
            println("== reached ${activity.javaClass.name}")
            server.requests().forEach { println("request: ${it.method} ${it.path}") }
        }
    }

    private fun start(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val clazz = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(clazz, intent).setup().get()
    }

    /** Lets the app's requests, timers and background work run for a few seconds. */
    private fun settle(activity: Activity) {
        repeat(70) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            if (activity.isFinishing && shadowOf(activity).peekNextStartedActivity() != null) return
        }
    }

    private fun show(activity: Activity) {
        println("== screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    private fun show(dialog: Dialog) {
        println("== dialog")
        texts(dialog.window!!.decorView).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
