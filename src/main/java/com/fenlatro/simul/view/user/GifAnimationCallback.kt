/*
 * Hides the album activity's biu GIF view when its a callback fires and does nothing on b; the
 * activity registers it on a GIF set to play once.
 */
package com.fenlatro.simul.view.user

import android.graphics.drawable.Drawable
import android.view.View
import b.e0.a.a.b_2

class GifAnimationCallback(private val activity: ProfileAlbumActivity) : b_2() {
    override fun b(drawable: Drawable?) {
    }

    override fun a(drawable: Drawable?) {
        activity.binding.biuGifView.visibility = View.INVISIBLE
    }
}
