/*
 * Shows Media items as thumbnails scaled to a third of the screen width, with a video marker when
 * the type is "VIDEO". Items arrive in batches through addMedias, and getData hands back the same
 * list the adapter renders. Clicks go to an optional listener along with the position and item.
 */
package app.checkin.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media

import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

internal class MediaAdapter(context: Context, listener: OnMediaClickListener?) :
    RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {
    private val medias: MutableList<Media> = ArrayList<Media>()
    private val listener: OnMediaClickListener?
    fun getData(): List<Media> {
        return medias
    }

    /**
     * Appends and notifies just the new range; 6 existing items plus 3 new ones inserts positions
     * 6 to 8.
     */
    fun addMedias(medias: List<Media>) {
        val oldSize: Int = this.medias.size
        this.medias.addAll(medias)
        notifyItemRangeInserted(oldSize, medias.size)
    }

    inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView
        val videoTag: ImageView

        init {
            image = itemView.findViewById(R.id.artist_image)
            videoTag = itemView.findViewById(R.id.video_tag)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val media: Media = medias.get(position)
        // Each dimension is the integer screen width divided by 3, so a width of 1080 px yields
        // "360x360". The placeholder drawable also stands in when loading fails.
        if (!TextUtils.isEmpty(media.thumbnailUrl)) {
            // thumbnail sized to a third of the screen width
            val request = Picasso.get()
                .load(
                    buildThumbnailUrl(
                        media.thumbnailUrl!!,
                        (DimenUtils.getScreenWidth() / 3).toString() + "x" + (DimenUtils.getScreenWidth() / 3).toString(),
                        (DimenUtils.getScreenWidth() / 3).toString() + "x" + (DimenUtils.getScreenWidth() / 3).toString(),
                        null
                    )
                )
            request.placeholder(R.drawable.media_placeholder)
            request.error(R.drawable.media_placeholder)
            request.into(holder.image)
        } else {
            // With an empty URL, any in-flight load on this recycled view is cancelled before the
            // placeholder is shown, so the old request cannot overwrite it.
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageResource(R.drawable.media_placeholder)
        }
        // This is an exact, case-sensitive match; any other type, null included, hides the marker.
        if ("VIDEO" == media.type) {
            holder.videoTag.setVisibility(View.VISIBLE)
        } else {
            holder.videoTag.setVisibility(View.GONE)
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // With no listener set, clicks do nothing.
                if (listener != null) {
                    listener.onItemClick(position, media)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return medias.size
    }

    interface OnMediaClickListener {
        fun onItemClick(
            position: Int,
            media: Media
        )
    }

    init {
        this.listener = listener
    }
}
