/*
 * Shows a growing list of activity entries in a RecyclerView, each row with a cover thumbnail, a
 * name and a line of participation and feeling counts. Rows are only ever added at the end through
 * appendActivities or all removed through clear. Each bind reads the entry at its position from
 * the private list. Row taps are forwarded to the listener together with that entry.
 */
package app.contribute.ranking

import android.content.Context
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

class ActivityAdapter(
    context: Context,
    val listener: OnActivityClickListener
) :
    RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {
    private val activities: MutableList<ActivityDetail> = mutableListOf()

    /**
     * Notifies only the new range, starting at the old size: with 10 rows held and 5 appended,
     * rows 10 to 14 are reported as inserted.
     */
    fun appendActivities(activities: List<ActivityDetail>) {
        val count = this.activities.size
        this.activities.addAll(activities)
        notifyItemRangeInserted(count, activities.size)
    }

    fun clear() {
        activities.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        return ActivityViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_activity, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activityRank = activities[position]
        val activityDetail = activityRank.activity
        // A blank or missing cover cancels any pending Picasso load and clears the image, so a
        // recycled row neither keeps nor later receives the previous entry's cover.
        if (!activityDetail?.coverUrl.isNullOrBlank()) {
            // The same width-by-height string, 45 by 60 dp converted to pixels, is passed as both
            // thumbnail arguments.
            val size = "${DimenUtils.dp(45)}x${DimenUtils.dp(60)}"
            Picasso.get()
                .load(activityRank.activity?.coverUrl!!.buildThumbnailUrl(size, size))
                .into(holder.cover)
        } else {
            Picasso.get().cancelRequest(holder.cover)
            holder.cover.setImageDrawable(null)
        }
        holder.activityName.text = activityDetail?.name
        val activityStatistics = activityRank.st
        holder.msg.text =
            "${activityStatistics?.participateCount}人参与 • ${activityStatistics?.feelingCount}个感受"
        holder.itemView.setOnClickListener { listener.onItemClick(position, activityRank) }
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView = itemView.findViewById(R.id.cover_image)
        val activityName: TextView = itemView.findViewById(R.id.activity_name_text)
        val msg: TextView = itemView.findViewById(R.id.msg_text)
    }

    interface OnActivityClickListener {
        fun onItemClick(position: Int, activityDetail: ActivityDetail)
    }
}
