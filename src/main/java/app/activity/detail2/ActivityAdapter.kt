/*
 * Binds a list of ActivityDetail items to RecyclerView rows, each showing an activity cover image,
 * a venue logo, the venue name and a distance label. onCreateViewHolder inflates the row layout,
 * and the nested holder looks up its four views once per row. onBindViewHolder then fills those
 * views from the item at the given position. It loads images through Picasso, or falls back to
 * placeholder drawables when a URL is missing. getItemCount reads the size of the constructor's
 * list, so that list is the single source of rows.
 */
package app.activity.detail2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.squareup.picasso.Picasso

class ActivityAdapter(val activities: ArrayList<ActivityDetail>): androidx.recyclerview.widget.RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {

        val activityDetail = activities[position]
        val activity = activityDetail.activity
        val venue = activityDetail.venue

        // A null activity and a blank or null coverUrl take the same branch. Cancelling first
        // matters because holders are recycled: a load still pending from an earlier bind could
        // otherwise land on this row after the placeholder is set.
        if (activity?.coverUrl.isNullOrBlank()) {
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageResource(R.drawable.placeholder)
        } else {
            val coverUrl = activity?.coverUrl
            // The size string is built as width x height in pixels. For example, if dpToPx returns
            // 480 and 640, size is "480x640". The same string is passed as both arguments to
            // buildThumbnailUrl.
            val size = "${DimenUtils.dpToPx(240)}x${DimenUtils.dpToPx(320)}"
            val thumbnailUrl = coverUrl!!.buildThumbnailUrl(size, size)
            // load the cover thumbnail into the image view
            Picasso
                    .get()
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.coverImage)
        }

        // The logo follows the same cancel-then-placeholder rule as the cover, but uses
        // placeholder_4 and a square 35dp size.
        if (venue?.logo.isNullOrBlank()) {
            Picasso.get().cancelRequest(holder.logoImage)
            holder.logoImage.setImageResource(R.drawable.placeholder_4)
        } else {
            val logoUrl = venue?.logo
            val size = "${DimenUtils.dpToPx(35)}x${DimenUtils.dpToPx(35)}"
            val thumbnailUrl = logoUrl!!.buildThumbnailUrl(size, size)
            // load the logo thumbnail into the image view
            Picasso
                    .get()
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.placeholder_4)
                    .error(R.drawable.placeholder_4)
                    .into(holder.logoImage)
        }

        holder.nameText.text = venue?.name
        // The distance is inserted as is, with no rounding, and a km suffix is appended.
        holder.distanceText.text = "距离你约${activityDetail.distance}km"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityAdapter.ActivityViewHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.fr_activity_item, parent, false)
        return ActivityAdapter.ActivityViewHolder(view)
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var coverImage: ImageView = itemView.findViewById(R.id.activityCover)
        var logoImage: ImageView = itemView.findViewById(R.id.venue_logo)
        var nameText:TextView = itemView.findViewById(R.id.venue_name)
        var distanceText:TextView = itemView.findViewById(R.id.distance)
    }
}
