/*
 * Acts as a Picasso target where a failed load and a successful load both end in the same routine.
 * That routine lays out the scroll view at screen width and height, captures it, and saves the
 * capture as a jpg named after the activity's fileName. It then registers the file with the
 * activity and loads it into the binding's preview. On failure the routine runs at once. On
 * success, the bitmap first goes through the d_2 chain with the image view, and the routine runs
 * later.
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

/**
 * Both callbacks dereference scrollView with !!, so a null scroll view throws as soon as Picasso
 * reports either outcome.
 */
class BlurredScrollSnapshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView,
    private val scrollView: ScrollView?
) : Target {

    override fun onBitmapFailed(e: Exception?, drawable: Drawable?) {
        ViewCapture.measureAndLayout(
            scrollView!!,
            ScreenUtils.screenWidth(),
            ScreenUtils.screenHeight()
        )
        val snapshot = ViewCapture.capture(scrollView)
        // A null capture ends the routine: no file is saved, and the activity's share file and
        // preview stay as they were.
        if (null != snapshot) {
            val file = ViewCapture.saveToFile(
                activity.appContext(),
                snapshot,
                ShareCustomSchemeActivity.fileName(activity) + ".jpg"
            )
            ShareCustomSchemeActivity.setShareFile(activity, file)
            // The path is read back from the activity after setShareFile instead of being taken
            // from file, so the preview shows whatever path the activity now reports.
            val filePath = ShareCustomSchemeActivity.filePath(activity)
            if (filePath.isNullOrBlank().not()) {
                Logger.log(filePath ?: "")
                // If fileName(activity) is unchanged, each capture overwrites one jpg at one path;
                // the request carries MemoryPolicy.NO_CACHE.
                val request = Picasso.get()
                    .load("file://$filePath")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                request.h(ShareCustomSchemeActivity.binding(activity).preview)
            }
        }
    }

    /**
     * Nothing is shown in the image view while the request is pending.
     */
    override fun onPrepareLoad(drawable: Drawable?) {

    }

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        d_2.b(activity.appContext()).b(10).a(bitmap).b(imageView)

        // Posts layout and capture to the main looper 200 ms after filling the image view, without
        // blocking the calling thread.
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
