/*
 * Shows a strip of image thumbnails built from URL strings, each loaded through Picasso with a
 * placeholder. Any image tap goes to one listener without saying which image was tapped. setData
 * replaces the list and redraws everything.
 */
package app.ui.tagpick.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.squareup.picasso.Picasso

class ImageStripAdapter(context: Context,
                        val onItemClickListener: OnItemClickListener) :
        RecyclerView.Adapter<ImageStripAdapter.ImageViewHolder>() {

    private val images = mutableListOf<String>()

    fun setData(data: List<String>) {
        images.clear()
        images.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val imageUrl = images[position]
        // Blank entries show the placeholder without starting any request.
        if (imageUrl.isNullOrBlank()) {
            holder.imageView.setImageResource(R.drawable.image_placeholder)
        } else {
            // Width and height differ here; dp2px values of 72 and 96, for example, give "72x96",
            // passed as both size arguments.
            val size = "${DimenUtils.dp2px(24)}x${DimenUtils.dp2px(32)}"
            Picasso.get()
                    .load(buildThumbnailUrl(imageUrl, size, size))
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_placeholder)
                    .into(holder.imageView)
        }
        // The first item's current width and height are copied into new FrameLayout params with
        // all four margins set to 0. Other positions keep whatever params the view already has.
        if (position == 0) {
            val layoutParams = holder.itemView.layoutParams
            val flp = FrameLayout.LayoutParams(layoutParams)
            flp.setMargins(0, 0, 0, 0)
            holder.itemView.layoutParams = flp
        }
        // The callback takes no arguments, so every image reports the same event.
        holder.imageView.setOnClickListener {
            onItemClickListener.onItemClick()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image_strip, parent, false)
        return ImageViewHolder(view)
    }

    override fun getItemCount() = images.size

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
    }

    interface OnItemClickListener {
        fun onItemClick()
    }
}
