/*
 * Shows a scrolling list of activity rows followed by a single loading footer row. New results are
 * appended through addActivities, which refreshes the whole list. The item count and view type
 * together reserve the last position for the footer, and onCreateViewHolder inflates a different
 * layout for each type. onBindViewHolder fills only activity rows from the shared activities list,
 * and passes row and meeting-button clicks to the listener along with the bound position and item.
 */
package app.activity.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.RoundedCornersTransform
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.squareup.picasso.Picasso

/**
 * The context is used only to resolve text colours; the listener receives every click from bound
 * rows.
 */
class ActivityListAdapter(private val context: Context, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int, activity: ActivityDetail)
        fun onMeetingClick(position: Int, activity: ActivityDetail)
    }

    /**
     * Adapter positions below the footer index directly into this list, so any change to it must
     * be followed by a notify call.
     */
    var activities = mutableListOf<ActivityDetail>()

    /**
     * The new items are appended after the existing ones, and notifyDataSetChanged rebinds every
     * visible row, not just the new ones.
     */
    fun addActivities(responses: List<ActivityDetail>) {
        val lastPos = activities.size
        activities.addAll(responses)
        notifyDataSetChanged()
    }

    // One extra row for the loading footer once there is data
    override fun getItemCount(): Int {
        // For example, 3 activities give 4 rows: positions 0 to 2 are items and 3 is the footer;
        // an empty list shows no footer at all.
        return if (activities.isNotEmpty()) {
            activities.size + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the final position, itemCount - 1, gets the loader type.
        return if (position < itemCount - 1) {
            VIEW_ITEM
        } else {
            VIEW_LOADER
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders need no data, so nothing is bound for them.
        if (holder is ActivityViewHolder) {
            val activityDetail = activities[position]
            val activity = activityDetail.activity
            val cover = activity?.coverUrl
            // When there is no cover, any pending load is cancelled and the image is cleared, so a
            // recycled view does not keep or later receive an earlier row's cover.
            if (!cover.isNullOrBlank()) {
                // Builds a string such as the dp value of 90 and the dp value of 120 joined by
                // "x", and passes it as both size arguments.
                val size = (DimenUtils.dp(90)).toString() + "x" + (DimenUtils.dp(120)).toString()
                Picasso.get().load(buildThumbnailUrl(activityDetail.activity?.coverUrl!!, size, size))
                    .transform(RoundedCornersTransform(DimenUtils.dp(6)))
                    .into(holder.coverImage)
            } else {
                Picasso.get().cancelRequest(holder.coverImage)
                holder.coverImage.setImageDrawable(null)
            }
            holder.nameText.text = activity?.name
            holder.tagsText.text = activity?.showFormatTag()
            // Binding assumes the activity and both its begin and end times are present, because
            // the !! assertions throw on null.
            holder.timeText.text = DateUtils.formatDateRange(activity?.beginTime!!, activity.endTime!!, true)
            if (activityDetail.venue != null) {
                holder.venueText.visibility = View.VISIBLE
                holder.venueText.text = "${activityDetail.venue?.city} \u2022 ${activityDetail.venue?.name}"
            } else {
                holder.venueText.visibility = View.GONE
            }
            val price = activityDetail.price
            // A price is shown only when simulTicket equals 1 and the status is ONSALE or SOLDOUT;
            // every other case hides it.
            if (price?.simulTicket == 1) {
                when (price.ticketStatus) {
                    "ONSALE" -> {
                        // Clears any sold-out icon left on a recycled view.
                        holder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        holder.priceText.visibility = View.VISIBLE
                        holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.orange))
                        // Equal minimum and maximum give a single value such as ¥80; otherwise a
                        // range such as ¥80 - ¥120 is shown.
                        holder.priceText.text =
                            if (price.minPrice == price.maxPrice) "\u00A5${price.minPrice()}" else "\u00A5${price.minPrice()} - \u00A5${price.maxPrice()}"
                    }
                    "SOLDOUT" -> {
                        // Sold-out rows keep the price text but grey it and add a tag icon on the
                        // right.
                        holder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.tag_soldout, 0)
                        holder.priceText.visibility = View.VISIBLE
                        holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.grey_primary))
                        holder.priceText.text =
                            if (price.minPrice == price.maxPrice) "\u00A5${price.minPrice()}" else "\u00A5${price.minPrice()} - \u00A5${price.maxPrice()}"
                    }
                    else -> {
                        holder.priceText.visibility = View.GONE
                    }
                }
            } else {
                holder.priceText.visibility = View.GONE
            }
            if (activity.simulCoupon == 1) {
                holder.couponText.visibility = View.VISIBLE
            } else {
                holder.couponText.visibility = View.GONE
            }
            // A null tooltip and blank tooltip text both hide the tag.
            if (activityDetail.toolTip?.text.isNullOrBlank()) {
                holder.followTagImage.visibility = View.GONE
            } else {
                holder.followTagImage.visibility = View.VISIBLE
                holder.followTagImage.text = activityDetail.toolTip?.text
            }
            // Both click handlers use the position and item captured at this bind, not the
            // holder's current adapter position.
            holder.meetingButton.setOnClickListener {
                listener.onMeetingClick(position, activityDetail)
            }
            holder.itemView.setOnClickListener {
                listener.onItemClick(position, activityDetail)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_activity_item, parent, false)
            ActivityViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_activity_item_loader, parent, false)
            FooterViewHolder(view)
        }
    }

    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
        val nameText: TextView = itemView.findViewById(R.id.activity_name_text)
        val tagsText: TextView = itemView.findViewById(R.id.tags_text)
        val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
        val venueText: TextView = itemView.findViewById(R.id.activity_venue_text)
        val priceText: TextView = itemView.findViewById(R.id.ticket_price_text)
        val couponText: TextView = itemView.findViewById(R.id.coupon_text)
        val followTagImage: TextView = itemView.findViewById(R.id.follow_tag_image)
        val meetingButton: Button = itemView.findViewById(R.id.meeting_button)
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        const val VIEW_ITEM = 0
        const val VIEW_LOADER = 1
    }
}
