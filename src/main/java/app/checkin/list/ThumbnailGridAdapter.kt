package app.checkin.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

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
class ThumbnailGridAdapter(context: Context, private val maxSize: Int)
    : RecyclerView.Adapter<ThumbnailGridAdapter.ThumbnailViewHolder>() {

    private val media: MutableList<Media>

    init {
        media = mutableListOf()
    }

    /**
     * Provide a reference to the views from the inflated view.
     */
    inner class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: RoundedImageView = view.findViewById(R.id.image_view)
        val coverView: View = view.findViewById(R.id.cover_view)
        val thumbText: TextView = view.findViewById(R.id.thumb_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_thumbnail_item, parent, false)
        return ThumbnailViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager).
     */
    override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        val item = media[position]
        // A null or empty URL starts no load for this cell.
        if (!item.thumbnailUrl.isNullOrEmpty()) {
            // Both size arguments use the same square size. For example, maxSize 200 gives
            // "200x200".
            val imageUrl = buildThumbnailUrl(
                item.thumbnailUrl!!, "${maxSize}x${maxSize}", "${maxSize}x${maxSize}")
            Picasso.get().load(imageUrl).into(holder.imageView)
        } else {
            Picasso.get().cancelRequest(holder.imageView)
            holder.imageView.setImageDrawable(null)
        }

        // 处理第三个 item
        if (position == 2 && media.size > 3) {
            holder.coverView.visibility = View.VISIBLE
            holder.thumbText.visibility = View.VISIBLE
            holder.thumbText.text = "剩余${media.size - 3}张"
        } else {
            holder.thumbText.visibility = View.GONE
            holder.coverView.visibility = View.GONE
        }
    }

    // At most three thumbnails are shown (invoked by the layout manager).
    override fun getItemCount(): Int {
        // The grid is capped at three cells. The remaining items only show up in the count on the
        // third cell.
        return if (media.size <= 3) media.size else 3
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
