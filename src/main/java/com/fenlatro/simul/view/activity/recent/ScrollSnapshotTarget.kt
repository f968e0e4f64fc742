/*
 * Acts as a Picasso target that turns a scroll view into a shareable jpg after an image load ends
 * either way. Both paths lay out the scroll view at screen width and height, capture it, save it
 * under the activity's fileName, register the file with the activity, and load it into the
 * binding's preview. A failure does this at once. A success first passes the bitmap through the
 * d_2 chain with the image view and captures after a delay.
 */
package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.ScrollView
import e.p.a.Logger
import e.t.a.q.ScreenUtils
import e.t.a.q.ViewCapture
import com.squareup.picasso.Target
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import g.a.a.d_2

class ScrollSnapshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView,
    private val scrollView: ScrollView?
) : Target {

    /**
     * Skips imageView entirely and captures the scroll view as it stands when the load fails.
     */
    override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
        ViewCapture.measureAndLayout(
            scrollView!!,
            ScreenUtils.screenWidth(),
            ScreenUtils.screenHeight()
        )
        val snapshot = ViewCapture.capture(scrollView)
        // A null capture saves nothing, so the share file and the preview stay unchanged.
        if (null != snapshot) {
            val file = ViewCapture.saveToFile(
                activity.appContext(),
                snapshot,
                ShareCustomSchemeActivity.fileName(activity) + ".jpg"
            )
            ShareCustomSchemeActivity.setShareFile(activity, file)
            val filePath = ShareCustomSchemeActivity.filePath(activity)
            // A null or blank path skips the log and the preview load.
            if (filePath.isNullOrBlank().not()) {
                Logger.log(filePath ?: "")
                // With NO_CACHE, Picasso reads the file again instead of returning a memory-cached
                // bitmap for the same file URI, which matters when the jpg is rewritten at one
                // path.
                val request = Picasso.get()
                    .load("file://$filePath")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                request.h(ShareCustomSchemeActivity.binding(activity).preview)
            }
        }
    }

    override fun onPrepareLoad(drawable: Drawable?) {

    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // The d_2 chain gets the app context, the value 10, the possibly null bitmap and the image
        // view.
        d_2.b(activity.appContext()).b(10).a(bitmap).b(imageView)

        // Defers the layout pass 200 ms after setting the image, without blocking the thread.
        Handler(Looper.getMainLooper()).postDelayed({

        ViewCapture.measureAndLayout(
            scrollView!!,
            ScreenUtils.screenWidth(),
            ScreenUtils.screenHeight()
        )
        val snapshot = ViewCapture.capture(scrollView)
        if (null != snapshot) {
            val file = ViewCapture.saveToFile(
                activity.appContext(),
                snapshot,
                ShareCustomSchemeActivity.fileName(activity) + ".jpg"
            )
            ShareCustomSchemeActivity.setShareFile(activity, file)
            val filePath = ShareCustomSchemeActivity.filePath(activity)
            if (filePath.isNullOrBlank().not()) {
                Logger.log(filePath ?: "")
                val request = Picasso.get()
                    .load("file://$filePath")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                request.h(ShareCustomSchemeActivity.binding(activity).preview)
            }
        }
        }, 200)
    }
}
