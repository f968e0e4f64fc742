/*
 * Shows a downloaded image in the share layout, then snapshots the whole ScrollView to a JPEG and
 * previews the saved file. Picasso drives it through the Target callbacks. On success the bitmap
 * goes into imageView and the snapshot is posted 200 ms later on the main looper. On failure the
 * snapshot is taken at once, with whatever imageView already shows. The activity holds the shared
 * state (file name, saved path, binding), and scrollView must be non-null when either capture
 * runs, or `!!` throws.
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
import com.orhanobut.logger.Logger
import e.t.a.q.ScreenUtils
import e.t.a.q.ViewCapture
import com.squareup.picasso.Target
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class ImageDisplayCallback(
    private val imageView: ImageView?,
    private val scrollView: ScrollView?,
    private val activity: ShareCustomSchemeActivity
) : Target {
    override fun onPrepareLoad(drawable: Drawable?) {
    }

    override fun onBitmapLoaded(bitmap: Bitmap?, loadError: Picasso.LoadedFrom?) {
        val bitmapDrawable = BitmapDrawable(activity.resources, bitmap).apply {
            // When the drawable's bounds are larger than the bitmap, edge pixels stretch
            // horizontally and the bitmap tiles vertically instead of being scaled.
            setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT)
            setDither(true)
        }

        imageView?.setImageDrawable(bitmapDrawable)

        // Waits 200 ms before the snapshot without blocking the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
        // Capture the ScrollView content
        val capturedBitmap =
            ViewCapture.measureAndLayout(scrollView!!, ScreenUtils.width(), ScreenUtils.height())
                .let {
                    // The value from measureAndLayout is ignored; only the ordering matters, so
                    // the capture sees the view measured and laid out at screen size.
                    ViewCapture.captureBitmap(scrollView)
                }

        // A null capture skips both saving and preview, so the activity's image path keeps its
        // previous value.
        if (capturedBitmap != null) {
            // Save the captured image
            activity.setImagePath(
                ViewCapture.saveBitmap(activity.activityContext(), capturedBitmap, activity.getFileName() + ".jpg")
            )

            // Display a preview of the saved image (optional)
            if (!activity.getImagePath().isNullOrBlank()) {
                Logger.d(activity.getImagePath().toString())
                // The cache is skipped because each snapshot is saved under the same file name,
                // and a cached bitmap would show the previous snapshot.
                Picasso.get().load("file://" + activity.getImagePath())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.getBinding().previewImage)
            }
        }
        }, 200L)
    }

    /**
     * There is no delay here, so the snapshot contains imageView's prior or placeholder content.
     */
    override fun onBitmapFailed(exception: Exception?, drawable: Drawable?) {
        // Capture the ScrollView content
        val capturedBitmap =
            ViewCapture.measureAndLayout(scrollView!!, ScreenUtils.width(), ScreenUtils.height())
                .let {
                    ViewCapture.captureBitmap(scrollView)
                }

        if (capturedBitmap != null) {
            // Save the captured image
            activity.setImagePath(
                ViewCapture.saveBitmap(activity.activityContext(), capturedBitmap, activity.getFileName() + ".jpg")
            )

            // Display a preview of the saved image (optional)
            if (!activity.getImagePath().isNullOrBlank()) {
                Logger.d(activity.getImagePath().toString())
                Picasso.get().load("file://" + activity.getImagePath())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.getBinding().previewImage)
            }
        }
    }
}
