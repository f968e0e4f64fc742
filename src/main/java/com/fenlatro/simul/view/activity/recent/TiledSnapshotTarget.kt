/*
 * Acts as a Picasso target that, on success, fills an image view with the loaded bitmap repeated
 * vertically, then captures a scroll view into a shareable jpg. On failure it captures straight
 * away. Both paths lay out the scroll view at screen width and height, capture it, save it under
 * the activity's fileName, register the file with the activity, and load it into the binding's
 * preview through a file URI.
 */
package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.ScrollView
import e.p.a.Logger
import e.t.a.q.ScreenUtils
import e.t.a.q.ViewCapture
import com.squareup.picasso.Target
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

/**
 * A null imageView only skips setting the drawable, and the capture still runs. A null scrollView
 * throws at the !! in either callback.
 */
class TiledSnapshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView?,
    private val scrollView: ScrollView?
) : Target {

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
            // A null or blank path skips the log and the preview load, though the share file was
            // already set above.
            if (filePath.isNullOrBlank().not()) {
                Logger.log(filePath ?: "")
                // With NO_CACHE, Picasso reads the jpg from disk instead of returning a cached
                // bitmap for the same file URI.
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
        // The drawable repeats the bitmap along Y only, with horizontal centring and dithering, so
        // a short bitmap fills a tall image view top to bottom instead of being stretched. Its
        // density comes from the activity's resources.
        val drawable = BitmapDrawable(activity.resources, bitmap)
        drawable.setTileModeY(Shader.TileMode.REPEAT)
        drawable.setGravity(Gravity.CENTER_HORIZONTAL);
        drawable.setDither(true)
        imageView?.setImageDrawable(drawable)

        // The 200 ms delay is posted to the main looper, so the calling thread is not blocked; it
        // sits between setting the drawable and measuring.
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
