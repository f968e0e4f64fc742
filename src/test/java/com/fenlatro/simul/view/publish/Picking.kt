package com.fenlatro.simul.view.publish

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.view.signin.waitFor
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Taps the media list's add tile and the picker option; the gallery is a host, so [picked] comes back as PictureSelector
 * hands it. PictureSelector drops a tap within 800 ms of the last one, so the user taps again.
 */
fun pick(publish: Activity, option: Int, vararg picked: LocalMedia) {
    val media = publish.findViewById<RecyclerView>(R.id.recycler_view)
    waitFor {
        media.measure(0, 0); media.layout(0, 0, 1080, 300)
        media.findViewHolderForAdapterPosition(media.adapter!!.itemCount - 1)!!.itemView.findViewById<View>(R.id.thumbnailImage).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(option)
        shadowOf(publish).peekNextStartedActivityForResult() != null
    }
    val toGallery = shadowOf(publish).nextStartedActivityForResult
    assertEquals(188, toGallery.requestCode)
    assertEquals(toGallery.intent, shadowOf(publish).nextStartedActivity)
    shadowOf(publish).receiveResult(toGallery.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(*picked)))
}

/** A file the gallery hands back, with some bytes in it. */
fun picked(mime: String) = LocalMedia().apply {
    path = File.createTempFile("picked", "." + mime.substringAfter('/')).apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }.path
    mimeType = mime
}

/** The screens a test opens, destroyed after it so that their EventBus registrations end with it. */
class Screens {
    val started = mutableListOf<ActivityController<out Activity>>()

    inline fun <reified A : Activity> open(intent: Intent): A =
        Robolectric.buildActivity(A::class.java, intent).also { started += it }.setup().get()

    fun close() = started.forEach { if (!it.get().isDestroyed) it.destroy() }
}
