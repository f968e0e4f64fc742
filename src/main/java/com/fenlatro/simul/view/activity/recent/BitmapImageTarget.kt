/*
 * Acts as a Picasso target that turns a loaded image into a saved screenshot of a scroll view. The
 * bitmap goes into imageView. Then scrollView is laid out at screen size, captured, saved as
 * fileBaseName plus ".jpg", and that file is shown in the activity's binding imageView. The saved
 * path is kept in the shared activity.imagePath.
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

internal class BitmapImageTarget(
    private val imageView: ImageView?,
    private val scrollView: ScrollView?,
    private val activity: ShareCustomSchemeActivity
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        imageView?.setImageBitmap(bitmap)
        // The capture is posted 200 ms later on the main looper so the new image can reach the
        // view hierarchy before scrollView is rendered.
        Handler(Looper.getMainLooper()).postDelayed({
        ViewCapture.layoutView(
            scrollView!!,
            ScreenUtils.getScreenWidth(),
            ScreenUtils.getScreenHeight()
        )
        val layoutBitmap = ViewCapture.capture(scrollView)
        layoutBitmap?.let {
            // A null capture skips saving and keeps the old imagePath; otherwise saveBitmap's
            // result replaces it, even when it is null or blank.
            activity.imagePath = ViewCapture.saveBitmap(
                activity.appContext,
                it,
                activity.fileBaseName + ".jpg"
            )
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                // NO_CACHE bypasses Picasso's memory cache, so the file, re-saved under the same
                // name each time, is read fresh.
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
        }, 200)
    }

    /**
     * On failure the capture runs at once, with no new image set and the error drawable ignored.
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
