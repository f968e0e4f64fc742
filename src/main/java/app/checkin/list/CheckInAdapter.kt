/*
 * Shows check-in activities in a RecyclerView, one row per CheckInActivity, backed by a list that
 * only grows through addItems or empties through clear. Each bind reads the nested activity and
 * venue to load a rounded cover thumbnail with Picasso, build the name with an optional city tag,
 * and format the date range. It also shows a blocking overlay when check-in is not enabled. Row
 * taps go to the listener with the bound position and item.
 */
package app.checkin.list

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import app.widget.TagSpan
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CheckInActivity
import com.squareup.picasso.Picasso

class CheckInAdapter(private val context: Context, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<CheckInAdapter.ViewHolder>() {

    /**
     * Backing list, changed only by addItems and clear, each of which notifies the adapter right
     * after the change.
     */
    private val items = mutableListOf<CheckInActivity>()

    fun addItems(data: List<CheckInActivity>) {
        // Read before addAll, so it is the index of the first new row; with 10 rows and 3 added,
        // positions 10 to 12 are notified.
        val pos = itemCount
        items.addAll(data)
        notifyItemRangeInserted(pos, data.size)
    }

    fun clear() {
        items.clear()
        // Whole-list notification, since every row is gone.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_check_in_tab2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val activity = item.activity?.activity
        activity?.let {
            val coverUrl = activity.coverUrl
            // Null, empty or whitespace-only URLs fall back to the bundled default image.
            if (coverUrl.isNullOrBlank().not()) {
                // Example: if dpToPx gives 135 and 180, size is "135x180". The same string is
                // passed twice to buildThumbnailUrl.
                val width = DensityUtils.dpToPx(context, 45f)
                val height = DensityUtils.dpToPx(context, 60f)
                val size = "${width}x${height}"
                val request = Picasso.get().load(buildThumbnailUrl(coverUrl!!, size, size))
                // transform adds to the same Picasso request, so it has to run before into starts
                // the load; the corner value is 8dp converted to pixels.
                request.transform(RoundedCornersTransform(DensityUtils.dpToPx(context, 8f)))
                request.into(holder.coverImage)
            } else {
                holder.coverImage.setImageResource(R.drawable.img_default)
            }

            item.activity?.venue?.let {
                holder.venueText.text = it.name
                // The city is shown as a small tag in front of the activity name
                val spanText = SpannableStringBuilder(it.city)
                // Both spans cover only the city characters, and with SPAN_EXCLUSIVE_EXCLUSIVE the
                // activity name appended after them does not take on the small size or tag style.
                spanText.setSpan(AbsoluteSizeSpan(12, true), 0, spanText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spanText.setSpan(
                    TagSpan(Color.parseColor("#FF656565"), Color.WHITE, DensityUtils.dpToPx(context, 2f)),
                    0,
                    spanText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spanText.append(" " + activity.name)
                holder.nameText.text = spanText
            }?:let {
                holder.nameText.text = activity.name
            }

            val beginTime = activity.beginTime
            val endTime = activity.endTime

            val timeText = DateUtils.formatDateRange(beginTime, endTime, true)
            holder.timeText.text = timeText

        }

        // Both branches set visibility, so a recycled row never keeps the overlay from an earlier
        // item.
        if (item.enableCheckin) {
            holder.disableLayout.visibility = View.GONE
        } else {
            holder.disableLayout.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            // Reports the position and item captured when this row was bound.
            listener.onItemClick(position, item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once when the row is created, so binds only set content.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val coverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
        val nameText: TextView = itemView.findViewById(R.id.activity_name_text)
        val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
        val venueText: TextView = itemView.findViewById(R.id.activity_venue_text)
        val disableLayout: FrameLayout = itemView.findViewById(R.id.disable_layout)

    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, checkInActivity: CheckInActivity)
    }

}
