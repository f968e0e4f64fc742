/*
 * Shows a list of activity details in a RecyclerView. Each row has a cover thumbnail, a name, a
 * time range and an optional ticket price, and a tap on the row is passed to the listener. Rows
 * are read by position from a private list that grows only through addActivities. That method adds
 * the items at the end and reports just the new range, and nothing removes or replaces them.
 */
package app.activity.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.buildThumbnailUrl
import app.util.dp
import app.util.formatDateRange
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.squareup.picasso.Picasso

class ActivityAdapter(
    context: Context,
    private val clickListener: OnActivityClickListener
) : RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {
    /**
     * Backing list for every row; it only grows, through addActivities.
     */
    private val activities = mutableListOf<ActivityDetail>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_activity_list, parent, false)
        return ActivityViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activity = activities[position]
        val imageUrl = activity.activity?.coverUrl
        // A null or blank URL shows the placeholder at once and starts no image request.
        if (imageUrl.isNullOrBlank()) {
            holder.coverImageView.setImageResource(R.drawable.image_placeholder)
        } else {
            val width = dp(45)
            val height = dp(60)
            // If dp(45) and dp(60) returned 135 and 180, this would be "135x180", passed as both
            // size arguments.
            val size = "${width}x$height"
            val thumbnailUrl = buildThumbnailUrl(imageUrl, size, size)
            val request = Picasso.get().load(thumbnailUrl)
            // A failed load also falls back to the placeholder.
            request.error(R.drawable.image_placeholder)
            request.into(holder.coverImageView)
        }
        holder.activityNameTextView.text = activity.activity?.name
        // Missing times are passed as 0 rather than skipped.
        holder.activityTimeTextView.text =
            formatDateRange(activity.activity?.beginTime ?: 0, activity.activity?.endTime ?: 0, true)

        // Visibility is set in both branches because a recycled holder may still hold the other
        // state.
        if (activity.price != null) {
            holder.ticketPriceTextView.visibility = View.VISIBLE
            // Equal bounds show one price, for example 80 and 80 gives "¥80", while 80 and 200
            // gives "¥80 - ¥200".
            if (activity.price.minPrice == activity.price.maxPrice) {
                holder.ticketPriceTextView.text = "票价：¥${activity.price.maxPrice}"
            } else {
                holder.ticketPriceTextView.text =
                    "票价：¥${activity.price.minPrice} - ¥${activity.price.maxPrice}"
            }
        } else {
            holder.ticketPriceTextView.visibility = View.GONE
        }

        // The listener is set again on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener {
            clickListener.onActivityClicked(activity)
        }
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    fun addActivities(newActivities: List<ActivityDetail>) {
        val preSize = activities.size
        activities.addAll(newActivities)
        // With 10 rows and 5 new ones, positions 10 to 14 are announced; an empty list announces
        // zero.
        notifyItemRangeInserted(preSize, newActivities.size)
    }

    /**
     * Looks up the four row views once per inflated row, not on every bind.
     */
    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImageView: ImageView = itemView.findViewById(R.id.activity_cover_image)
        val activityNameTextView: TextView = itemView.findViewById(R.id.activity_name_text)
        val activityTimeTextView: TextView = itemView.findViewById(R.id.activity_time_text)
        val ticketPriceTextView: TextView = itemView.findViewById(R.id.ticket_price_text)
    }

    interface OnActivityClickListener {
        fun onActivityClicked(activity: ActivityDetail)
    }
}
