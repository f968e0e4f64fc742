/*
 * Shows a loaded bitmap in imageView, stretched at the sides and repeated downward, then captures
 * scrollView to a JPEG and displays the result in the activity's binding imageView. Picasso drives
 * it through the Target callbacks. On success it sets the drawable and posts the capture 200 ms
 * later on the main looper; on failure it captures at once. Both paths save under fileBaseName
 * plus ".jpg" and share the path through activity.imagePath.
 */
package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.ScrollView

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import common.app.base.util.ScreenUtils
import common.app.base.util.ViewCapture
import common.log.base.Logger

internal class ScreenshotSaveTarget(
    private val imageView: ImageView?,
    private val scrollView: ScrollView?,
    private val activity: ShareCustomSchemeActivity
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        val bitmapDrawable = BitmapDrawable(
            bitmap
        )
        // CLAMP extends the edge columns across any extra width, while REPEAT tiles the bitmap
        // over any extra height.
        bitmapDrawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT)
        bitmapDrawable.setDither(true)
        imageView?.setImageDrawable(bitmapDrawable)
        // Posting with a 200 ms delay lets the drawable change settle before the view is laid out
        // and captured.
        Handler(Looper.getMainLooper()).postDelayed({
        ViewCapture.layoutView(
            scrollView!!,
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight()
        )
        val layoutBitmap = ViewCapture.capture(scrollView)
        // A null capture leaves imagePath unchanged; a successful one replaces it with whatever
        // saveBitmap returns.
        layoutBitmap?.let {
            activity.imagePath = ViewCapture.saveBitmap(
                activity.appContext,
                it,
                activity.fileBaseName + ".jpg"
            )
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                // NO_CACHE keeps Picasso from returning a memory-cached copy of an earlier
                // screenshot saved under the same name.
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
        }, 200)
    }

    /**
     * Failure neither changes imageView nor waits, and the error drawable is unused; scrollView
     * must still be non-null.
     */
    override fun onBitmapFailed(exception: Exception?, drawable: Drawable?) {
        ViewCapture.layoutView(
            scrollView!!,
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight()
        )
        val layoutBitmap = ViewCapture.capture(scrollView)
        layoutBitmap?.let {
            activity.imagePath = ViewCapture.saveBitmap(
                activity.appContext,
                it,
                activity.fileBaseName + ".jpg"
            )
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
    }

    override fun onPrepareLoad(drawable: Drawable?) {}

}
