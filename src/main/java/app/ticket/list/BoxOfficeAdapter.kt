/*
 * Shows box-office entries in a RecyclerView, one card per entry, with cover, activity name, time,
 * city, venue, sales totals and a settlement or refund badge. Callers append pages through
 * addItems and reset the list through clear. Each bind reads the nested activity, venue and ticket
 * statistics of one entry and writes every view in both branches, so a recycled card never keeps
 * the previous entry's values. A tap on a card passes its position and entry to the listener given
 * at construction.
 */
package app.ticket.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.RoundedCornersTransform
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.BoxOfficeInfo
import com.squareup.picasso.Picasso

class BoxOfficeAdapter(private val context: Context,
                       private val onItemClickListener: OnBoxOfficeClickListener)
    : RecyclerView.Adapter<BoxOfficeAdapter.BoxOfficeViewHolder>() {
    /**
     * Backing list in adapter order. It only grows through addItems and is only emptied by clear,
     * so an index here is the row position.
     */
    private val items = mutableListOf<BoxOfficeInfo>()

    /**
     * Appends after the current entries and announces just the new range, so rows already shown
     * are not rebound. For example, with 5 entries and 3 added, it notifies an insert of 3 rows
     * starting at 5; an empty list notifies zero rows.
     */
    fun addItems(data: List<BoxOfficeInfo>) {
        val pos = items.size
        items.addAll(data)

        notifyItemRangeInserted(pos, data.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoxOfficeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_box_office, parent, false)
        return BoxOfficeViewHolder(view)
    }

    override fun onBindViewHolder(holder: BoxOfficeViewHolder, position: Int) {
        val boxOffice = items[position]
        val activityInfo = boxOffice.activity
        val activity = activityInfo?.activity

        val coverUrl = activity?.coverUrl
        // A null or blank cover URL uses the static placeholder and makes no network request.
        if (coverUrl.isNullOrBlank()) {
            holder.coverImage.setImageResource(R.drawable.placeholder_cover)
        } else {
            val width = DensityUtils.dpToPx(context, 81F)
            val height = DensityUtils.dpToPx(context, 108F)
            // The size string is built from the two converted values; if they were 162 and 216, it
            // would be "162x216", passed as both arguments to buildThumbnailUrl.
            val size = "${width}x${height}"
            val imageUrl = coverUrl.buildThumbnailUrl(size, size)
            // Picasso shows the placeholder while loading and rounds the corners with a radius of
            // 8dp converted to pixels.
            Picasso.get()
                .load(imageUrl)
                .placeholder(R.drawable.placeholder_cover)
                .transform(RoundedCornersTransform(DensityUtils.dpToPx(context, 8F)))
                .into(holder.coverImage)
        }
        with(holder) {
            activityNameText.text = activity?.name
            val beginTime = activity?.beginTime
            val endTime = activity?.endTime
            // A time range is shown only when both ends are known; otherwise the text is emptied.
            timeText.text = if (beginTime != null && endTime != null) {
                "时间：${DateUtils.formatDateRange(beginTime, endTime, true)}"
            } else {
                ""
            }
            // The venue is read through the entry's activity again, so a null activity clears both
            // the city and venue labels.
            val venue = boxOffice.activity?.venue
            if (venue != null) {
                cityNameText.text = "城市：${venue.city}"
                venueNameText.text = "地点：${venue.name}"
            } else {
                cityNameText.text = ""
                venueNameText.text = ""
            }

            // With no ticket statistics, the summary and both check-in counts are blanked rather
            // than left from an earlier bind.
            val activityTicketSt = boxOffice.activityTicketSt
            if (activityTicketSt != null) {
                stText.text = "已售${activityTicketSt.orderCount}单  |  合计 ¥ ${activityTicketSt.saleTotalPrice}"

                checkedText.text = activityTicketSt.checkinOrderCount.toString()
                uncheckedText.text = activityTicketSt.toCheckinOrderCount.toString()
            } else {
                stText.text = ""
                checkedText.text = ""
                uncheckedText.text = ""
            }
            // Only the four listed statuses get a badge when checkout is "YES", and the string
            // match is exact. Any other status, or a null one, hides the badge. A "REFUND" status
            // gets its badge only when checkout is not "YES".
            if (boxOffice.checkout == "YES"){
                val status = boxOffice.status
                if (status!=null) {
                    when (status) {
                        "CHECKOUT" -> {
                            stateImage.visibility = View.VISIBLE
                            stateImage.setImageResource(R.drawable.ic_checkout_success)
                        }
                        "UNCHECKOUT" -> {
                            stateImage.visibility = View.VISIBLE
                            stateImage.setImageResource(R.drawable.ic_uncheckout)
                        }
                        "CHECKOUTFAIL" -> {
                            stateImage.visibility = View.VISIBLE
                            stateImage.setImageResource(R.drawable.ic_pay_fail)
                        }
                        "APPLYCHECKOUT" -> {
                            stateImage.visibility = View.VISIBLE
                            stateImage.setImageResource(R.drawable.ic_toexamine)
                        }
                        else -> stateImage.visibility = View.GONE
                    }
                }else{
                    stateImage.visibility = View.GONE
                }
            } else if (boxOffice.status == "REFUND") {
                holder.stateImage.visibility = View.VISIBLE
                holder.stateImage.setImageResource(R.drawable.ic_refunds)
            } else {
                holder.stateImage.visibility = View.GONE
            }

        }
        // The listener is replaced on every bind and reports the position and entry of that bind.
        holder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(position, boxOffice)
        }
        // An enable value of 0 hides the statistics layout and shows the three state texts. A null
        // activity or enable makes the comparison false, so such rows take the else branch and
        // show the statistics.
        if (activity?.enable==0){
            holder.stLayout.visibility = View.GONE
            holder.activityStateText.visibility = View.VISIBLE
            holder.refundWayText.visibility = View.VISIBLE
            holder.cancelText.visibility = View.VISIBLE
        }else{
            holder.stLayout.visibility = View.VISIBLE
            holder.activityStateText.visibility = View.GONE
            holder.refundWayText.visibility = View.GONE
            holder.cancelText.visibility = View.GONE
        }
    }


    override fun getItemCount(): Int = items.size

    /**
     * Looks each child view up once per holder, so binds reuse the references instead of searching
     * the layout again.
     */
    class BoxOfficeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage = itemView.findViewById<ImageView>(R.id.cover_image)
        val activityNameText = itemView.findViewById<TextView>(R.id.activity_name_text)
        val activityStateText = itemView.findViewById<TextView>(R.id.activity_state_text)
        val refundWayText = itemView.findViewById<TextView>(R.id.refund_way_text)
        val cancelText = itemView.findViewById<TextView>(R.id.cancel_text)
        val timeText = itemView.findViewById<TextView>(R.id.time_text)
        val cityNameText = itemView.findViewById<TextView>(R.id.city_name_text)
        val venueNameText = itemView.findViewById<TextView>(R.id.venue_name_text)
        val stLayout = itemView.findViewById<LinearLayout>(R.id.st_layout)
        val stText = itemView.findViewById<TextView>(R.id.st_text)
        val stateImage = itemView.findViewById<ImageView>(R.id.state_image)
        val checkedText = itemView.findViewById<TextView>(R.id.checked_text)
        val uncheckedText = itemView.findViewById<TextView>(R.id.unchecked_text)

    }

    /**
     * Implemented by the screen that owns the list to react to a tapped entry.
     */
    interface OnBoxOfficeClickListener {
        fun onItemClick(position: Int, boxOffice: BoxOfficeInfo)
    }

    /**
     * Empties the list and refreshes every row, so the next addItems inserts from position 0.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}
