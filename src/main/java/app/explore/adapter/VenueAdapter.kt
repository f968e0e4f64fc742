/*
 * Shows venue rows with a logo, cover image, name with an optional VIP marker, and a line giving
 * the distance plus any recent activity count. Rows are appended through addVenues or cleared
 * through clearVenues, with matching notifications. A tapped row passes its VenueItem and position
 * to VenueClickListener.
 */
package app.explore.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.VenueItem
import com.squareup.picasso.Picasso

class VenueAdapter(context: Context, private val listener: VenueClickListener) : RecyclerView.Adapter<VenueAdapter.VenueViewHolder>() {

    /**
     * Backing list for adapter positions; it changes only through addVenues and clearVenues.
     */
    private val venues = mutableListOf<VenueItem>()

    fun addVenues(list: List<VenueItem>) {
        val positionStart = venues.size
        venues.addAll(list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    fun clearVenues() {
        venues.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VenueViewHolder, position: Int) {
        val venueItem = venues[position]
        val venue = venueItem.venue

        // isNullOrBlank also treats a whitespace-only logo as missing and shows the default avatar
        // directly.
        if (venue?.logo.isNullOrBlank()) {
            holder.logoImage.setImageResource(R.drawable.avatar_venue_default)
        } else {
            val size = "${DimenUtils.dp(30)}x${DimenUtils.dp(30)}"
            val request = Picasso.get().load(venue!!.logo!!.buildThumbnailUrl(size, size))
            request.transform(RoundedCornersTransform(DimenUtils.dp(6)))
            // Using the same default on error makes a failed load look the same as a missing logo.
            request.error(R.drawable.avatar_venue_default)
            request.into(holder.logoImage)
        }
        // The cover URL comes from venue.cover.thumbnailUrl; a null at any level counts as no
        // cover.
        val coverUrl = venueItem.venue?.cover?.thumbnailUrl
        if (coverUrl.isNullOrBlank()) {
            holder.coverImage.setImageResource(R.drawable.icon_venue_defalt)
        } else {
            val size = "${DimenUtils.dp(165)}x${DimenUtils.dp(100)}"
            val request = Picasso.get().load(venueItem.venue!!.cover!!.thumbnailUrl!!.buildThumbnailUrl(size, size))
            request.error(R.drawable.icon_venue_defalt)
            request.into(holder.coverImage)
        }
        holder.nameText.text = venue?.name
        // The else branch clears the end drawable so a recycled row does not keep an earlier row's
        // VIP marker.
        if (venue?.vipLevel == 1) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_venue_vip, 0)
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // With distance 2.5, recentWeeks 4 and recentActivityCount 3, the text reads "2.5km •
        // 最近4周有3场演出"; a count of 0 shows only "2.5km".
        if (venueItem.recentActivityCount == 0) {
            holder.distanceText.text = "${venueItem.distance}km"
        } else {
            holder.distanceText.text = "${venueItem.distance}km • 最近${venueItem.recentWeeks}周有${venueItem.recentActivityCount}场演出"
        }

        // The lambda keeps the position and VenueItem that were current when this row was bound.
        holder.itemView.setOnClickListener {
            listener.onVenueClick(position, venueItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenueViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_explore_venue, parent, false)
        return VenueViewHolder(view)
    }

    override fun getItemCount(): Int {
        return venues.size
    }

    inner class VenueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoImage = itemView.findViewById<ImageView>(R.id.venue_logo_image)
        val nameText = itemView.findViewById<TextView>(R.id.venue_name_text)
        val distanceText = itemView.findViewById<TextView>(R.id.distance_text)
        val coverImage = itemView.findViewById<ImageView>(R.id.venue_cover_image)
    }

    interface VenueClickListener {
        fun onVenueClick(position: Int, data: VenueItem)
    }
}
