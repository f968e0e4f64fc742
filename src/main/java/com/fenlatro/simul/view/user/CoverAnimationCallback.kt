/*
 * Hides the profile activity's gif view once a Glide gif animation finishes; the start callback
 * does nothing, so the gif stays visible only while it plays.
 */
package com.fenlatro.simul.view.user

import android.graphics.drawable.Drawable
import android.view.View

import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback

class CoverAnimationCallback constructor(private val activity: UserAboutActivity): AnimationCallback() {
    // Gif 播放完后隐藏
    override fun onAnimationEnd(drawable: Drawable?) {
        activity.binding.gifView.visibility = View.INVISIBLE
    }

    override fun onAnimationStart(drawable: Drawable?) {
    }
}
