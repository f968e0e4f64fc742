/*
 * Shows media thumbnails where the first item is enlarged to a fixed 240 by 160 dp frame with a 12
 * dp left margin. Every other item keeps the layout size it was inflated with. setData appends
 * items and redraws the whole list, and clicks reach an optional listener with the position and
 * item.
 */
package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.Media

import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

internal class MediaThumbnailAdapter(context: Context, listener: OnThumbnailClickListener?) :
    RecyclerView.Adapter<MediaThumbnailAdapter.ThumbnailViewHolder>() {
    private var medias: MutableList<Media> = ArrayList<Media>()
    private val listener: OnThumbnailClickListener?
    inner class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView
        // Captured once when the holder is built, before any bind replaces the params, so later
        // binds can restore the inflated size.
        val defaultLayoutParams: ViewGroup.LayoutParams? = itemView.layoutParams

        init {
            thumbnail = itemView.findViewById(R.id.media_image)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        return ThumbnailViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_media_thumbnail, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        val media: Media = medias.get(position)
        // Holders are reused across positions, so a holder that last showed item 0 must get its
        // default params back. If none were captured, it keeps whatever params it has.
        if (position == 0) {
            val layoutParams: FrameLayout.LayoutParams =
                FrameLayout.LayoutParams(DimenUtils.dp2px(240), DimenUtils.dp2px(160))
            layoutParams.setMargins(DimenUtils.dp2px(12), 0, 0, 0)
            holder.itemView.setLayoutParams(layoutParams)
        } else if (holder.defaultLayoutParams != null) {
            holder.itemView.setLayoutParams(holder.defaultLayoutParams)
        }
        // Every thumbnail is requested at the first item's 240x160 dp size in pixels; at a 3x
        // density this is "720x480".
        val resize: String =
            DimenUtils.dp2px(240).toString() + "x" + DimenUtils.dp2px(160).toString()
        if (!media.thumbnailUrl.isNullOrBlank()) {
            Picasso.get()
                .load(buildThumbnailUrl(media.thumbnailUrl!!, resize, resize))
                .into(holder.thumbnail)
        } else {
            // With a blank URL, the pending load is cancelled and the image cleared, so no stale
            // picture from an earlier item remains.
            Picasso.get().cancelRequest(holder.thumbnail)
            holder.thumbnail.setImageDrawable(null)
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (listener != null) {
                    listener.onItemClick(position, media)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return medias.size
    }

    /**
     * New items are added after the existing ones rather than replacing them, and then every row
     * is refreshed.
     */
    fun setData(newMedias: List<Media>) {
        this.medias.addAll(newMedias)
        notifyDataSetChanged()
    }

    interface OnThumbnailClickListener {
        fun onItemClick(
            position: Int,
            media: Media
        )
    }

    init {
        this.listener = listener
    }
}
