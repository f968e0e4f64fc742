/*
 * Acts as a Picasso target that captures a scroll view into a shareable jpg whether or not the
 * image loads. On failure it lays out the scroll view at screen width and height, captures it,
 * saves it under the activity's fileName, registers the file with the activity and loads it into
 * the preview. On success it passes the bitmap through the d_2 chain with the image view, then
 * runs the same capture 200 ms later.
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

class BlurredSnapshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView,
    private val scrollView: ScrollView?
) : Target {

    /**
     * Runs immediately without touching imageView, so the capture shows the scroll view as it is
     * when the load fails.
     */
    override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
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
            // A null or blank path skips both the log and the preview load, and the share file set
            // just above is kept.
            if (filePath.isNullOrBlank().not()) {
                Logger.log(filePath ?: "")
                // NO_CACHE keeps Picasso from returning a memory-cached bitmap for this file URI,
                // which matters when a later capture rewrites the jpg at the same path.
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
        d_2.b(activity.appContext()).b(10).a(bitmap).b(imageView)

        // The capture is posted 200 ms ahead on the main looper, so it runs after this callback
        // returns instead of blocking it.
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
