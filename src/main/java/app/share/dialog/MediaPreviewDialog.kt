/*
 * Shows one Media item full-size: a video player for items whose type is "VIDEO" and a
 * Picasso-loaded thumbnail for all others. onCreate reads the media from the arguments that
 * newInstance wrote, and onCreateView picks the branch. The lifecycle callbacks start, pause and
 * release the player only when the video branch kept a reference to it.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dueeeke.videoplayer.player.VideoView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media
import app.base.BaseAndroidXFragment
import app.util.buildSlimUrl
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

class MediaPreviewDialog : BaseAndroidXFragment() {
    private lateinit var media: Media
    private var videoView: VideoView<*>? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(media: Media): MediaPreviewDialog {
            val dialog = MediaPreviewDialog()
            val args = Bundle()
            args.putParcelable("media", media)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // media is lateinit and set only here, so a dialog created without arguments throws
            // when onCreateView reads it.
            media = requireArguments().getParcelable("media")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_media_preview, container, false)
        Logger.d(media.thumbnailUrl)
        // The constant is on the left, so a null type falls through to the image branch.
        if ("VIDEO" == media.type) {
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            imageView?.visibility = View.GONE

            videoView = view.findViewById<VideoView<*>>(R.id.video_view)
            videoView?.visibility = View.VISIBLE
            // The URL is set here; playback runs while this page is resumed (the pager resumes
            // only the shown page).
            videoView?.setUrl(media.url)
        } else {
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            imageView?.let {
                it.visibility = View.VISIBLE
                // A null thumbnailUrl throws here through the !!.
                Picasso.get().load(buildSlimUrl(media.thumbnailUrl!!, false)).into(it)
            }

            // This local shadows the field, so for images the field stays null and onResume,
            // onPause and onDestroyView do nothing.
            val videoView = view.findViewById<VideoView<*>>(R.id.video_view)
            videoView?.visibility = View.GONE
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        videoView?.start()
    }

    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        videoView?.release()
        // Clearing the reference after release stops the released player from being started or
        // paused again if the fragment outlives its view.
        videoView = null
    }
}
