package com.fenlatro.simul.view.user

import android.graphics.drawable.Drawable
import android.view.View
import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback as b_2

/**
 * Registered on the one-loop biu GIF; callback a sets it INVISIBLE, keeping its layout space.
 */
class GifEndCallback(private val activity: UserAlbumActivity) : b_2() {
    override fun onAnimationEnd(drawable: Drawable?) {
        activity.binding.biuGif.visibility = View.INVISIBLE
    }

    override fun onAnimationStart(drawable: Drawable?) {
    }
}
