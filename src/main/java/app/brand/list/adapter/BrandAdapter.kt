/*
 * Binds BrandProfile items into item_normal_venue cells: cover and logo through Picasso, the name
 * with a star for VIP brands, and an optional message line. The list grows through addItems, which
 * appends and notifies only the inserted range, and clear empties it. Clicks go to an optional
 * OnItemClickListener with the bound position and item.
 */
package app.brand.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildImageUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BrandProfile
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat

class BrandAdapter(private val context: Context, private val listener: OnItemClickListener?) :
    RecyclerView.Adapter<BrandAdapter.VenueViewHolder>() {

    private val items: MutableList<BrandProfile> = ArrayList()

    /**
     * The range starts at the old size, so with 6 items, adding 4 notifies an insertion at
     * position 6 with a count of 4.
     */
    fun addItems(list: List<BrandProfile>) {
        val pos = items.size
        items.addAll(list)
        notifyItemRangeInserted(pos, list.size)
    }

    override fun onBindViewHolder(holder: VenueViewHolder, position: Int) {
        val item = items[position]

        // Holders are recycled, so cancelRequest stops an earlier load into this view from
        // replacing the placeholder later.
        if (item.brand?.logo.isNullOrBlank()) {
            // placeholder logo
            Picasso.get().cancelRequest(holder.logoImage)
            holder.logoImage.setImageResource(R.drawable.avatar_default_knight)
        } else {
            // The size string joins the dp(30) pixel value with itself around an "x" and is passed
            // as both size arguments of buildImageUrl.
            val size = DimenUtils.dp(30).toString() + "x" + DimenUtils.dp(30)
            Picasso.get()
                .load(buildImageUrl(item.brand!!.logo!!, size, size))
                .into(holder.logoImage)
        }
        if (item.brand?.cover?.thumbnailUrl.isNullOrBlank()) {
            // placeholder cover
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageResource(R.drawable.bg_theater_placeholder)
        } else {
            // The cover uses dp(165) by dp(100), and the same string is passed for both size
            // arguments.
            val size = DimenUtils.dp(165).toString() + "x" + DimenUtils.dp(100)
            Picasso.get()
                .load(buildImageUrl(item.brand!!.cover?.thumbnailUrl!!, size, size))
                .into(holder.coverImage)
        }
        holder.nameText.text = item.brand?.name
        // The else branch clears the end drawable, because a recycled holder may still show a star
        // from an earlier VIP item.
        if (item.brand?.vipLevel == 1) { // VIP
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.star, 0
            )
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // A null view hides the message line; otherwise its text and color depend on
        // isMsgHighlight.
        if (item.view != null) {
            holder.distanceText.visibility = View.VISIBLE
            holder.distanceText.text = item.view?.msg
            // highlighted and normal message colors
            if (item.view?.isMsgHighlight == 1) {
                holder.distanceText.setTextColor(ContextCompat.getColor(context, R.color.simul_favorite_on))
            } else {
                holder.distanceText.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.msg_normal_color
                    )
                )
            }
            holder.distanceText.text = item.view?.msg
        } else {
            holder.distanceText.visibility = View.GONE
        }

        // The position is the value captured at bind time.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position, item)
        }
    }

    /**
     * Unlike addItems, this notifies a change of the whole data set.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenueViewHolder {
        // item layout
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_normal_venue, parent, false)

        return VenueViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, brandProfile: BrandProfile)
    }

    /**
     * Looks up the four child views once per holder, so onBindViewHolder can reuse them.
     */
    inner class VenueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var coverImage: ImageView
        var logoImage: ImageView
        var nameText: TextView
        var distanceText: TextView

        init {
            coverImage = itemView.findViewById(R.id.venue_cover)
            logoImage = itemView.findViewById(R.id.venue_logo)
            nameText = itemView.findViewById(R.id.venue_name)
            distanceText = itemView.findViewById(R.id.distance)
        }
    }
}
