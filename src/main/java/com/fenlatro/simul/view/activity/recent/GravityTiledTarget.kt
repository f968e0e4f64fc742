/*
 * Shows a Picasso-loaded image in imageView as a drawable that repeats vertically, then saves a
 * screenshot of scrollView and shows it in the activity's binding imageView. The capture step lays
 * the scroll view out at screen size, renders it, writes fileBaseName plus ".jpg" through
 * ViewCapture and records the path in activity.imagePath. On success that step runs 200 ms later;
 * on failure it runs directly.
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

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import common.app.base.util.ScreenUtils
import common.app.base.util.ViewCapture
import common.log.base.Logger

internal class GravityTiledTarget(
    private val activity: ShareCustomSchemeActivity,
    private val imageView: ImageView?,
    private val scrollView: ScrollView?
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, loadedFrom: Picasso.LoadedFrom?) {
        // Passing activity.resources lets the drawable scale the bitmap for the display density.
        val bitmapDrawable = BitmapDrawable(activity.resources, bitmap)
        // Repeating along Y fills an ImageView taller than the bitmap with stacked copies; only
        // the vertical axis is set to tile.
        bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT)
        bitmapDrawable.gravity = Gravity.CENTER_HORIZONTAL
        bitmapDrawable.setDither(true)
        imageView?.setImageDrawable(bitmapDrawable)
        // The delay lets the tiled drawable take effect before scrollView is laid out and
        // captured.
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
            // A null or blank saved path stops here without a reload, though imagePath has already
            // been overwritten with it.
            if (!activity.imagePath.isNullOrBlank()) {

                Logger.log(activity.imagePath.toString())
                Picasso.get()
                    .load("file://" + activity.imagePath)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(activity.binding.imageView)
            }
        }
        }, 200)
    }

    /**
     * The failure path changes no drawable and does not wait, so scrollView is captured as
     * currently shown; !! throws if it is null.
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
