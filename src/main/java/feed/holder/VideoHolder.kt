/*
 * Holds a video feed item that keeps only its player beyond the shared views; unlike the
 * controller holder, it attaches no controller.
 */
package feed.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.dueeeke.videoplayer.player.VideoView
import com.fenlatro.simul.R

class VideoHolder(view: View) : BaseFeedHolder(view) {

    val videoView: VideoView<*> = view.findViewById(R.id.video_view)
    init {
        // These views are looked up and type-checked but not kept.
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        val duration: TextView = view.findViewById(R.id.duration)
        val backgroundImage: ImageView = view.findViewById(R.id.bg_image)
        val controller: ImageView = view.findViewById(R.id.controller)
        view.tag = this
    }
}
