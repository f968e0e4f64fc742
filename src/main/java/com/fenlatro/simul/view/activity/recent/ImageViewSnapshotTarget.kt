/*
 * Acts as a Picasso target that shows the loaded bitmap in an image view and then captures a
 * scroll view into a shareable jpg. Both callbacks lay out the scroll view at screen width and
 * height, capture it, save it under the activity's fileName, register the file with the activity,
 * and load it into the binding's preview. The failure path does this at once. The success path
 * sets the bitmap first and captures 200 ms later on the main looper.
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

/**
 * The constructor takes imageView, scrollView, activity in that order. A null imageView only skips
 * setting the bitmap. A null scrollView throws at the !! in either callback.
 */
class ImageViewSnapshotTarget(
    private val imageView: ImageView?,
    private val scrollView: ScrollView?,
    private val activity: ShareCustomSchemeActivity
) : Target {

    override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
        ViewCapture.measureAndLayout(
            scrollView!!,
            ScreenUtils.screenWidth(),
            ScreenUtils.screenHeight()
        )
        // A null capture leaves the share file and the preview unchanged.
        val snapshot = ViewCapture.capture(scrollView)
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
        // The bitmap is set as is, with no processing.
        imageView?.setImageBitmap(bitmap)

        // The delay lets the view pick up the new bitmap before measuring; the capture runs after
        // this callback has returned.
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
