/*
 * Implements PictureSelector's ImageEngine with Glide. Plain, folder and grid loads go straight
 * into the ImageView, and the last two are center-cropped. The preview load fetches a bitmap and,
 * once it arrives, shows it in either the ImageView or the SubsamplingScaleImageView and hides the
 * other. It also drives the callback's loading indicator. One shared instance is handed out by
 * getInstance.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.ImageViewTarget
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector's image engine, loading with Glide.
 */
class GlideImageEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(
        context: Context, url: String, imageView: ImageView,
        longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
    ) {
        // The indicator is shown before the request starts, and both onLoadFailed and setResource
        // hide it again.
        callback?.onShowLoading()
        Glide.with(context).asBitmap().load(url).into(object : ImageViewTarget<Bitmap>(imageView) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                if (resource == null) return
                callback?.onHideLoading()
                // An image only counts as long when a long-image view was passed. Without one,
                // every bitmap goes to imageView.
                val isLong = longImageView != null && MediaUtils.isLongImg(resource.width, resource.height)
                // Both visibilities are set on each result, so exactly one of the two views is
                // visible when both exist.
                longImageView?.visibility = if (isLong) View.VISIBLE else View.GONE
                imageView.visibility = if (isLong) View.GONE else View.VISIBLE
                if (isLong) longImageView?.setImage(ImageSource.bitmap(resource))
                else imageView.setImageBitmap(resource)
            }
        })
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).asBitmap().load(url).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).centerCrop().into(imageView)
    }

    companion object {
        private var instance: GlideImageEngine? = null

        @JvmStatic
        fun getInstance(): GlideImageEngine {
            // The instance is built lazily. The null check is repeated inside the class lock so
            // that a thread which waited on the lock reuses the instance made by the thread before
            // it.
            if (instance == null) {
                synchronized(GlideImageEngine::class.java) {
                    if (instance == null) instance = GlideImageEngine()
                }
            }
            return instance!!
        }
    }
}
