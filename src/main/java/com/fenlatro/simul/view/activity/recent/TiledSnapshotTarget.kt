package com.fenlatro.simul.view.activity.recent

import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.ScrollView
import e.p.a.Logger
import e.t.a.q.ScreenUtils
import e.t.a.q.ViewCapture
import e.v.b.d0
import e.v.b.q
import e.v.b.u

class TiledSnapshotTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView?,
    private val scrollView: ScrollView?
) : d0 {

    /**
     * scrollView!! throws NullPointerException when null, in both a and c.
     */
    override fun a(e: Exception?, drawable: Drawable?) {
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
                val request = u.h()
                    .l("file://$filePath")
                    .k(q.NO_CACHE)
                request.h(ShareCustomSchemeActivity.binding(activity).preview)
            }
        }
    }

    override fun b(drawable: Drawable?) {

    }

    override fun c(bitmap: Bitmap?, from: u.e_2?) {
        // bitmap may be null; BitmapDrawable accepts a null bitmap and then draws nothing, but
        // capture still follows.
        val drawable = BitmapDrawable(activity.resources, bitmap)
        // REPEAT on Y repeats the bitmap down the view's height, so a tall image view is filled
        // rather than left blank below.
        drawable.setTileModeY(Shader.TileMode.REPEAT)
        drawable.setGravity(Gravity.CENTER_HORIZONTAL);
        drawable.setDither(true)
        // A null imageView gets no drawable, yet the scroll view is still captured and shared.
        imageView?.setImageDrawable(drawable)

        // The 200 ms sleep blocks the calling thread; it sits between setting the drawable and
        // measuring.
        Thread.sleep(200)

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
                val request = u.h()
                    .l("file://$filePath")
                    .k(q.NO_CACHE)
                request.h(ShareCustomSchemeActivity.binding(activity).preview)
            }
        }
    }
}
