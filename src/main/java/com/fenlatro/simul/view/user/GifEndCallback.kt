package com.fenlatro.simul.view.user

import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback

/**
 * Registered on the one-loop biu GIF; onAnimationEnd sets it INVISIBLE, keeping its layout space.
 */
class GifEndCallback(private val activity: UserAlbumActivity) : AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        activity.binding.biuGif.visibility = View.INVISIBLE
    }

    override fun onAnimationStart(drawable: Drawable?) {
    }
}
