/*
 * Holds a feed item that plays video. It gives the player a controller with prepare, error and
 * playback components, and registers the player with the shared manager under the list tag.
 */
package feed.holder

import android.view.View

import com.dueeeke.videocontroller.component.ErrorView
import com.dueeeke.videocontroller.component.PrepareView
import com.dueeeke.videocontroller.component.VodControlView
import com.dueeeke.videoplayer.player.VideoView
import com.dueeeke.videoplayer.player.VideoViewManager
import com.fenlatro.simul.R
import com.fenlatro.simul.widget.CustomVideoController

class VideoControllerHolder(view: View) : BaseFeedHolder(view) {

    val videoView: VideoView<*> = view.findViewById(R.id.video_view)
    /**
     * This is built before the init block runs, since property initializers come first, and it
     * belongs to this holder alone.
     */
    val videoController: CustomVideoController =
        CustomVideoController(view.context)

    init {
        videoController.setEnableOrientation(true)
        videoController.addControlComponent(PrepareView(view.context))
        videoController.addControlComponent(ErrorView(view.context))
        videoController.addControlComponent(VodControlView(view.context))
        videoView.setVideoController(videoController)
        VideoViewManager.instance().add(videoView, "list")
        view.tag = this
    }
}
