/*
 * Works as a Picasso target that shows a blurred copy of the loaded image and then saves a
 * screenshot of the surrounding scroll view. Blurry draws into imageView. After a delay,
 * scrollView is laid out at screen width and height, captured, and written as fileBaseName plus
 * ".jpg", and the file is loaded into the activity's binding imageView. activity.imagePath carries
 * the saved path between these steps. A failed load skips the blur and the delay and captures
 * straight away.
 */
package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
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

import jp.wasabeef.blurry.Blurry

internal class BlurredPreviewTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView?,
    private val scrollView: ScrollView?
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        // The blurred result is built from the bitmap with the application context; the unblurred
        // bitmap itself is never placed in imageView.
        Blurry.with(activity.appContext)
            .b(10)
            .from(bitmap)
            .into(imageView)
        // Defers the layout pass 200 ms on the main looper, without blocking the callback thread.
        Handler(Looper.getMainLooper()).postDelayed({
        // Because of !!, a null scrollView throws here, inside the posted runnable rather than in
        // the Picasso callback.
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
            // Only a non-blank path is reloaded, though a null or blank result from saveBitmap has
            // already overwritten imagePath.
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                // NO_CACHE is needed because every save reuses the same file name, so a
                // memory-cached entry would show the previous screenshot.
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
        }, 200)
    }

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
