/*
 * Shows a list of ActivityDetail items in a RecyclerView, adding pages through addActivities and
 * removing them all with clear. Each bind loads a rounded cover thumbnail with Picasso and builds
 * the title with a city tag span. It fills the date and count fields, then asks indexOfMonthYear
 * and indexOfMonthDay whether this row is the first with its month or day label, so those labels
 * appear once per group. The hasBegun flag is fixed at construction and picks both the item layout
 * and which statistics are shown. Row clicks go to the OnItemClickListener with the bound position
 * and item.
 */
package app.activity.detail

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import app.widget.TagSpan
import app.widget.transform.RoundedCornersTransform
import com.squareup.picasso.Picasso
import app.util.DateUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.TimeUtils
import app.util.buildThumbnailUrl

class ActivityListAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener,
    private val hasBegun: Boolean
) : RecyclerView.Adapter<ActivityListAdapter.ActivityViewHolder>() {

    /**
     * Backing list owned by the adapter; only addActivities and clear change it, and each makes
     * its matching notify call.
     */
    private val activities = mutableListOf<ActivityDetail>()

    fun addActivities(newActivities:List<ActivityDetail>) {
        val currentSize = activities.size
        activities.addAll(newActivities)
        // Inserts at the old end: with 10 rows and 5 new ones, rows 10 to 14 are announced and
        // existing rows are not rebound.
        notifyItemRangeInserted(currentSize, newActivities.size)
    }

    /**
     * Linear scan returning the first position whose begin date, formatted like the header label,
     * is a suffix of target, or -1. onBindViewHolder compares the result to the current position,
     * so every bind costs a pass over the list. Every item needs activity and beginTime set, or
     * the !! throws.
     */
    fun indexOfMonthYear(target:String):Int{
        for (i in 0 until activities.size){
            val act = activities[i]
            val monthYear = TimeUtils.formatChineseDate(act.activity!!.beginTime!!,"MM月 / yyyy")
            if (target.endsWith(monthYear)){
                return i
            }
        }
        return -1
    }

    fun clear(){
        activities.clear()
        // Full refresh, since every row is removed.
        notifyDataSetChanged()
    }

    /**
     * Same first-match scan as indexOfMonthYear but keyed on the "MM.dd" label, so dates in
     * different years with the same month and day count as one group.
     */
    fun indexOfMonthDay(target:String):Int{
        for (i in 0 until activities.size){
            val act = activities[i]
            val monthYear = TimeUtils.formatDate(act.activity!!.beginTime!!,"MM.dd")
            if (target.endsWith(monthYear)){
                return i
            }
        }
        return -1
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val item = activities[position]
        val act = item.activity
        if (!act?.coverUrl.isNullOrBlank()) {
            val cover = act!!.coverUrl!!
            val width = DimenUtils.dp(90)
            val height = DimenUtils.dp(120)
            // The same width-by-height string is passed for both size arguments; if the dp calls
            // returned 270 and 360, it would read "270x360".
            val sz = "${width}x${height}"
            val request = Picasso.get().load(buildThumbnailUrl(cover, sz, sz))
            request.transform(RoundedCornersTransform(DimenUtils.dp(6)))
            request.into(holder.cover)
        } else {
            // Cancelling the pending load stops a recycled holder from later receiving the cover
            // of the item it showed before.
            Picasso.get().cancelRequest(holder.cover)
            holder.cover.setImageDrawable(null)
        }
        val activity = act!!
        val venue = item.venue
        val beginTime = activity.beginTime!!
        val endTime = activity.endTime
        if (venue != null) {
            val spannableString = SpannableStringBuilder(venue.city)
            val sizeSpan = AbsoluteSizeSpan(12, true)
            spannableString.setSpan(sizeSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val span = TagSpan(
                Color.parseColor("#FF656565"),
                Color.WHITE,
                DensityUtils.dpToPx(context,2f)
            )
            // Both spans cover only the city text and are EXCLUSIVE_EXCLUSIVE, so the name
            // appended next stays outside the grey tag and the 12 dp size.
            spannableString.setSpan(span, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.append(" " + activity.name)
            holder.name.text = spannableString
        } else
            holder.name.text = act.name
        val monthYear=TimeUtils.formatChineseDate(beginTime, "MM月 / yyyy")
        holder.monthYear.text = monthYear
        holder.week.text = TimeUtils.getChineseWeekday(beginTime)
        val dayMonth=TimeUtils.formatDate(beginTime, "MM.dd")
        holder.dayMonth.text = dayMonth
        val st = item.st
        // For a begun list, the deadline field shows the time from now until beginTime as a value
        // plus a unit; otherwise it shows the participant count.
        if (hasBegun) {
            val now = System.currentTimeMillis()
            holder.deadline.text = TimeUtils.getDurationValue(now, beginTime).toString() + ""
            holder.unit.text = TimeUtils.getDurationUnit(now, beginTime)
            holder.followCount.text = st?.wantGoUserCount.toString()
        } else {
            holder.deadline.text = st?.participateCount.toString() + ""
            holder.followCount.text = st?.feelingCount.toString()
        }
        val name = if (venue != null) venue.name else null
        holder.timeVenue.text = DateUtils.formatDateRange(beginTime, endTime!!, false) + "   " + name
        // The first row of each month shows the month header and later rows collapse it with GONE.
        // For example, if rows 0 and 1 share a month, row 1 gets index 0 and hides its header.
        if(indexOfMonthYear(monthYear)==position)
            holder.monthYear.visibility=View.VISIBLE
        else
            holder.monthYear.visibility=View.GONE
        if(indexOfMonthDay(dayMonth)==position){
            holder.dayMonth.visibility=View.VISIBLE
            holder.week.visibility=View.VISIBLE
        }
        else{
            // Day and weekday use INVISIBLE rather than GONE, so repeated rows keep their space
            // and stay aligned with the first row of that day.
            holder.dayMonth.visibility=View.INVISIBLE
            holder.week.visibility=View.INVISIBLE
        }
        // The listener captures the position passed to this bind.
        holder.itemView.setOnClickListener{
            onItemClickListener.onItemClick(position,item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val layout=if(hasBegun) R.layout.item_activity_list_not_begin else R.layout.item_activity_list_has_begin
        val itemView = LayoutInflater.from(parent.context).inflate(layout,parent,false)
        return ActivityViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    /**
     * Looks up each child view once per inflated row, so every bind reuses these references.
     */
    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover:ImageView=itemView.findViewById(R.id.cover)
        val monthYear:TextView=itemView.findViewById(R.id.month_year)
        val week:TextView=itemView.findViewById(R.id.week)
        val dayMonth:TextView=itemView.findViewById(R.id.day_month)
        val name:TextView=itemView.findViewById(R.id.name)
        val timeVenue:TextView=itemView.findViewById(R.id.time_venue)
        val deadline:TextView=itemView.findViewById(R.id.deadline)
        val unit:TextView=itemView.findViewById(R.id.unit)
        val followCount:TextView=itemView.findViewById(R.id.follow_count)
    }

    interface OnItemClickListener{
        /**
         * Receives the clicked row's position and its item.
         */
        fun onItemClick(index: Int, detail: ActivityDetail)
    }

}
