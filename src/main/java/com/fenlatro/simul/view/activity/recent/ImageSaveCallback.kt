package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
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
import g.a.a.d_2

/**
 * Puts the loaded bitmap into imageView, then captures scrollView to a JPEG and shows it as a
 * preview. Both c and a end with the same capture, so a failed load still saves a snapshot.
 */
class ImageSaveCallback(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView,
    private val scrollView: ScrollView?
) : Target {
    override fun onPrepareLoad(drawable: Drawable?) {
    }

    /**
     * On success the bitmap goes through d_2 with 10 and into imageView before the capture, so the
     * capture includes it.
     */
    override fun onBitmapLoaded(bitmap: Bitmap?, loadError: Picasso.LoadedFrom?) {
        d_2.b(activity.activityContext())
            .b(10)
            .a(bitmap)
            .b(imageView)

        // Defers the snapshot 200 ms without blocking the main thread, giving imageView time to
        // take the new content; the delay does not guarantee it.
        Handler(Looper.getMainLooper()).postDelayed({
        // Capture the ScrollView content
        val capturedBitmap =
            ViewCapture.measureAndLayout(scrollView!!, ScreenUtils.width(), ScreenUtils.height())
                .let {
                    // measureAndLayout runs only to size scrollView to the screen. Its result is
                    // discarded, and the capture reads scrollView itself.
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
        }, 200L)
    }

    /**
     * On failure imageView keeps its previous content, and scrollView is captured and saved
     * anyway.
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
