package app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * The burst shown on each biu: the view pops up from half size and fades out; start() (or play())
 * replays it.
 */
class BiuEffectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    fun start() {
        animate().cancel()
        visibility = View.VISIBLE
        alpha = 1f
        scaleX = 0.5f
        scaleY = 0.5f
        animate().scaleX(1.2f).scaleY(1.2f).alpha(0f).setDuration(600).start()
    }

    fun play() = start()
}
