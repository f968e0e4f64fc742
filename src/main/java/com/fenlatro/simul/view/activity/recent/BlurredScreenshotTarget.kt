/*
 * Blurs an image that Picasso loaded into imageView, then records scrollView as a JPEG that
 * replaces the content of the activity's binding imageView. A runnable posted to the main looper
 * lays the scroll view out at screen dimensions and captures it. It saves the capture through
 * ViewCapture as fileBaseName plus ".jpg" and stores the path in activity.imagePath before Picasso
 * loads it. A failed load runs the same capture immediately.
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

internal class BlurredScreenshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView?,
    private val scrollView: ScrollView?
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {

        // Blurry works from the application context and the loaded bitmap; imageView shows only
        // the blurred version.
        Blurry.with(activity.appContext)
            .b(10)
            .from(bitmap)
            .into(imageView)
        // Layout and capture run 200 ms later on the main looper, without blocking the thread.
        Handler(Looper.getMainLooper()).postDelayed({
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
            // The file is shown only when the path is non-blank, but a null or blank result has
            // already replaced imagePath.
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                // Skipping the memory cache matters because each save reuses one file name, so a
                // cached copy would show the earlier screenshot.
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
        }, 200)
    }

    /**
     * Neither the error drawable nor a delay is used; scrollView is captured as it stands and must
     * be non-null for the !! to pass.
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

    /**
     * The placeholder is ignored, so imageView keeps its current content until a result arrives.
     */
    override fun onPrepareLoad(drawable: Drawable?) {

    }

}
