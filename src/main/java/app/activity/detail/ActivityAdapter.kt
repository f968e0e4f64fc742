/*
 * Shows activity cards, each with a cover thumbnail and a status badge worked out against the
 * clock when the row is bound. The list only grows: addItems appends entries and announces just
 * the inserted range, and nothing here removes or replaces them. An entry whose activity is null
 * is drawn as an add tile. On a tap, the listener gets the row position and that row's entry, or
 * null for the add tile.
 */
package app.activity.detail

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail

import app.util.DimenUtils
import app.util.TimeUtils
import app.util.buildThumbnailUrl

import com.squareup.picasso.Picasso

class ActivityAdapter(context: Context, private val clickListener: OnActivityClickListener?) :
    RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {
    /**
     * Backing list read by getItemCount and onBindViewHolder; only addItems changes it.
     */
    private val items: MutableList<ActivityDetail> = ArrayList()

    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage: ImageView = itemView.findViewById(R.id.activity_cover)
        val statusText: TextView = itemView.findViewById(R.id.status)
    }

    fun addItems(activities: List<ActivityDetail>) {
        // The old size is the first inserted index: with 4 items and 3 added, rows 4 to 6 are
        // announced, so existing rows are not rebound.
        val position = items.size
        items.addAll(activities)
        notifyItemRangeInserted(position, activities.size)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        return ActivityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_used_activity_list, parent, false))
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activityDetail = items[position]

        // A null activity marks the add tile. Only its cover is clickable, and the listener
        // receives null, which is why the callback takes ActivityDetail?.
        // A reused card's status and row click are dropped.
        if (activityDetail.activity == null){
            // Cancelling first keeps a thumbnail load still running for the holder's previous
            // activity from overwriting the add icon on a recycled holder.
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageResource(R.drawable.icon_add_activity)
            holder.statusText.text = null
            holder.statusText.background = null
            holder.itemView.setOnClickListener(null)

            holder.coverImage.setOnClickListener {
                clickListener?.onItemClick(position, null)
            }
        }else {
            val activity = activityDetail.activity
            if (!TextUtils.isEmpty(activity!!.coverUrl)) {
                // Pixel size for a 75 by 100 dp cover, for example "150x200" at density 2. The
                // same string is passed for both size arguments of buildThumbnailUrl.
                val size = DimenUtils.dpToPx(75).toString() + "x" + DimenUtils.dpToPx(100)
                Picasso.get()
                    .load(buildThumbnailUrl(activityDetail.activity!!.coverUrl!!,size,size,null))
                    .into(holder.coverImage);
            } else {
                Picasso.get().cancelRequest(holder.coverImage)
                holder.coverImage.setImageDrawable(null)
            }
            // A reused add tile's cover click is dropped, so a tap on the cover reaches the card.
            holder.coverImage.setOnClickListener(null)
            holder.coverImage.isClickable = false

            // Status is judged once per bind, so a visible card keeps its badge until it is
            // rebound. A begin time still ahead shows the remaining time, a past end time shows
            // ended, and anything else shows in progress. beginTime must be non-null, and so must
            // endTime once the begin time has passed, or the !! throws.
            val currentTime = System.currentTimeMillis()
            val beginTime = activity.beginTime
            if (beginTime!! > currentTime) {
                holder.statusText.text = TimeUtils.formatRemaining(currentTime, beginTime) + "后"
                holder.statusText.setBackgroundResource(R.drawable.bg_activity_status_undial)
            } else {
                val endTime = activity.endTime
                if (endTime!! < currentTime) {
                    holder.statusText.text = "已结束"
                    holder.statusText.setBackgroundResource(R.drawable.bg_activity_status_end)
                } else {
                    holder.statusText.text = "进行中"
                    holder.statusText.setBackgroundResource(R.drawable.bg_activity_status_on)
                }
            }

            holder.itemView.setOnClickListener {
                clickListener?.onItemClick(position, activityDetail)
            }
        }
    }

    interface OnActivityClickListener {
        fun onItemClick(position: Int, activityDetail: ActivityDetail?)
    }
}
