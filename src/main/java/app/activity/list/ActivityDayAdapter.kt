/*
 * Shows a fixed seven-row strip of days starting from the current day, each row listing up to two
 * activities from the stored list that fall on that calendar day. setData replaces the whole list
 * and redraws every row. onBindViewHolder works out the row's day from the clock and the position,
 * resets the row to its empty state, then scans every activity. Single-day activities match on
 * their formatted start day and show a start time. Multi-day activities match when the day lies
 * within their range and show no time. The first match fills the first slot, and each later match
 * overwrites the second.
 */
package app.activity.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TimeUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import java.text.SimpleDateFormat

class ActivityDayAdapter(context: Context) : RecyclerView.Adapter<ActivityDayAdapter.ActivityViewHolder>() {

    private val activities: ArrayList<ActivityDetail> = arrayListOf()

    /**
     * Used only to parse "yyyy/MM/dd" strings back into Dates at midnight in the default time
     * zone, so days can be compared by range.
     */
    val dateFormat = SimpleDateFormat("yyyy/MM/dd")


    /**
     * The whole list is replaced; a null argument throws at the non-null assertion.
     */
    fun setData(list: List<ActivityDetail>?) {
        activities.clear()
        activities.addAll(list!!)
        notifyDataSetChanged()
    }

    // One row per day, starting today
    override fun getItemCount(): Int {
        return 7
    }

    /**
     * The row's time is now plus position × 86,400,000 ms; position 6 adds 518,400,000, which
     * still fits in an Int before it is added to the Long. The clock is read on every bind, so a
     * row bound after midnight shows the next day.
     */
    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        // 86400000 ms = one day
        val date = System.currentTimeMillis() + 86400000 * position
        holder.weekText.text = TimeUtils.getChineseWeekday(date)
        holder.dateText.text = TimeUtils.formatDate(date, "MM.dd")
        val dateStr = TimeUtils.formatDate(date, "yyyy/MM/dd")
        // Every slot and time view is reset first, because a recycled holder may have had a second
        // slot shown or its times hidden by an earlier bind.
        holder.emptyImage.visibility = View.VISIBLE
        holder.firstActLayout.visibility = View.GONE
        holder.secondActLayout.visibility = View.GONE
        holder.splitView.visibility = View.GONE
        holder.timeText.visibility = View.VISIBLE
        holder.timeText1.visibility = View.VISIBLE
        // Any exception, such as a parse failure or a null activity, ends the scan for this row
        // without a message, leaving whatever slots were already filled.
        try {
            val dayDate = dateFormat.parse(dateStr)
            activities.forEach {
                val activity = it.activity!!
                // Formatting and then parsing drops the time of day, so beginDay and endDay become
                // midnight values comparable with dayDate.
                val beginDayStr = TimeUtils.formatDate(activity.beginTime, "yyyy/MM/dd")
                val endDayStr = TimeUtils.formatDate(activity.endTime, "yyyy/MM/dd")
                val beginDay = dateFormat.parse(beginDayStr)
                val endDay = dateFormat.parse(endDayStr)
                // Equal days mean a single-day activity, matched by string. Otherwise the range
                // check is inclusive at both ends: an activity from 06/01 to 06/03 matches the
                // rows for 06/01, 06/02 and 06/03.
                if (beginDay == endDay) {
                    if (dateStr == beginDayStr) {
                        holder.emptyImage.visibility = View.GONE
                        // The first slot's visibility marks whether this row already has an
                        // activity; after the reset above, GONE means it is still free.
                        if (holder.firstActLayout.visibility == View.GONE) {
                            holder.firstActLayout.visibility = View.VISIBLE
                            holder.nameText.text = activity.name
                            holder.timeText.text = TimeUtils.formatDate(activity.beginTime, "HH:mm")
                            // Tags "music,live" become "#music  #live"; null tags give "#null",
                            // because the safe call yields null inside the concatenation.
                            holder.tagText.text = "#" + activity.tags?.replace(",", "  #")
                        } else {
                            holder.secondActLayout.visibility = View.VISIBLE
                            holder.splitView.visibility = View.VISIBLE
                            holder.nameText1.text = activity.name
                            holder.timeText1.text = TimeUtils.formatDate(activity.beginTime, "HH:mm")
                            holder.tagText1.text = "#" + activity.tags?.replace(",", "  #")
                        }
                    }
                } else if (dayDate == beginDay || dayDate == endDay || (dayDate.after(beginDay) && dayDate.before(endDay))) {
                    // Multi-day activity covering this day: no start time shown
                    holder.emptyImage.visibility = View.GONE
                    if (holder.firstActLayout.visibility == View.GONE) {
                        holder.firstActLayout.visibility = View.VISIBLE
                        holder.nameText.text = activity.name
                        // Only this row's time view is hidden; the reset at the top of the next
                        // bind makes it visible again.
                        holder.timeText.visibility = View.GONE
                        holder.tagText.text = "#" + activity.tags?.replace(",", "  #")
                    } else {
                        holder.secondActLayout.visibility = View.VISIBLE
                        holder.splitView.visibility = View.VISIBLE
                        holder.nameText1.text = activity.name
                        holder.timeText1.visibility = View.GONE
                        holder.tagText1.text = "#" + activity.tags?.replace(",", "  #")
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_week_activity,
            parent, false
        )
        return ActivityViewHolder(view)
    }


    /**
     * Holds two activity slots with the same layout; the views ending in 1 belong to the second
     * slot.
     */
    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val firstActLayout: LinearLayout = itemView.findViewById(R.id.first_act_layout)
        val secondActLayout: LinearLayout = itemView.findViewById(R.id.second_act_layout)
        val emptyImage: ImageView = itemView.findViewById(R.id.empty_image)
        val splitView: View = itemView.findViewById(R.id.split_view)
        val dateText: TextView = itemView.findViewById(R.id.date_text)
        val weekText: TextView = itemView.findViewById(R.id.week_text)
        val nameText: TextView = itemView.findViewById(R.id.activity_name_text)
        val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
        val tagText: TextView = itemView.findViewById(R.id.activity_tag_text)
        val nameText1: TextView = itemView.findViewById(R.id.activity_name_text1)
        val timeText1: TextView = itemView.findViewById(R.id.activity_time_text1)
        val tagText1: TextView = itemView.findViewById(R.id.activity_tag_text1)
    }


}
