package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media

import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

/**
 * This class implements an [RecyclerView.Adapter] to support each thumb item that could be included
 * into a grid layout.
 *
 */
class VideoThumbAdapter(context: Context, private val maxSize: Int)
    : RecyclerView.Adapter<VideoThumbAdapter.VideoViewHolder>() {

    private val media: MutableList<Media>

    init {
        media = mutableListOf()
    }

    /**
     * Provide a reference to the views from the inflated view.
     */
    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: RoundedImageView = view.findViewById(R.id.image_view)
        val videoView: ImageView = view.findViewById(R.id.video_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail_video, parent, false)
        return VideoViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager).
     */
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        val item = media[position]
        // The video marker is only updated when a thumbnail URL is present.
        if (!item.thumbnailUrl.isNullOrEmpty()) {
            // Both size arguments use the same square size. For example, maxSize 120 gives
            // "120x120".
            val imageUrl = buildThumbnailUrl(
                item.thumbnailUrl!!, "${maxSize}x${maxSize}", "${maxSize}x${maxSize}")
            Picasso.get().load(imageUrl).into(holder.imageView)

            // Only "IMAGE" hides the marker and only "VIDEO" shows it. Any other type leaves the
            // visibility as it was last set on this holder.
            if (item.type == "IMAGE") {
                holder.videoView.visibility = View.GONE
            } else if (item.type == "VIDEO") {
                holder.videoView.visibility = View.VISIBLE
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager).
    override fun getItemCount(): Int {
        // There is no cap here: every item passed to setData gets a cell.
        return media.size
    }

    fun setData(list: List<Media>?) {
        // A null or empty list leaves the current items in place.
        if (!list.isNullOrEmpty()) {
            media.clear()
            media.addAll(list)
            notifyDataSetChanged()
        }
    }
}
