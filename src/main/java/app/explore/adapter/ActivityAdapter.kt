/*
 * Shows a list of ActivityDetail rows, each with a rounded cover thumbnail, name, date range and
 * follow icon, and passes taps to ActivityClickListener. Rows change only through addActivities,
 * which appends, and clearActivities, which empties the list; each sends the matching RecyclerView
 * notification. updateFollowState copies the follow fields into every stored row with the same
 * activity id. It then notifies with the new detail as payload, so the payload overload of
 * onBindViewHolder swaps the follow icon without rebuilding the rest of the row.
 */
package app.explore.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import app.widget.transform.RoundedCornersTransform
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.squareup.picasso.Picasso

class ActivityAdapter(context: Context, private val listener: ActivityClickListener) : RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {

    /**
     * Adapter positions index straight into this list, so change it only through the methods that
     * notify the RecyclerView.
     */
    private val activityDetails = mutableListOf<ActivityDetail>()

    fun addActivities(details: List<ActivityDetail>) {
        // The old size is the first new position: with 10 rows and 5 added, positions 10 to 14 are
        // announced as inserted.
        val positionStart = activityDetails.size
        activityDetails.addAll(details)
        notifyItemRangeInserted(positionStart, details.size)
    }

    fun clearActivities() {
        activityDetails.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activityDetail = activityDetails[position]
        val activity = activityDetail.activity
        // TextUtils.isEmpty counts null as empty, so a null activity or null cover both take the
        // else branch.
        if (!TextUtils.isEmpty(activity?.coverUrl)) {
            // Pixel size as width x height; the same string is passed as both arguments of
            // buildThumbnailUrl.
            val size = "${DimenUtils.dp(105)}x${DimenUtils.dp(140)}"
            val request = Picasso.get().load(activityDetail.activity!!.coverUrl!!.buildThumbnailUrl(size, size))
            request.transform(RoundedCornersTransform(DimenUtils.dp(6)))
            request.into(holder.coverImage)
        } else {
            // Cancelling any pending load stops a recycled holder from showing a cover that
            // arrives late from an earlier row.
            Picasso.get().cancelRequest(holder.coverImage)
            holder.coverImage.setImageDrawable(null)
        }
        holder.nameText.text = activity?.name
        // Only a followed value of exactly 1 shows the followed icon; any other value shows the
        // follow icon.
        if (activityDetail.followed == 1) {
            holder.followStateImage.setImageResource(R.drawable.icon_followed)
        } else {
            holder.followStateImage.setImageResource(R.drawable.icon_follow)
        }
        // A missing activity or time becomes 0L before formatting.
        val startTime = activity?.beginTime ?: 0L
        val endTime = activity?.endTime ?: 0L
        holder.timeText.text = DateUtils.formatDateRange(startTime, endTime, false)

        // The lambda keeps the position and detail that were current when this row was bound.
        holder.itemView.setOnClickListener {
            listener.onActivityClick(position, activityDetail)
        }
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // An empty payload list means a full rebind was requested.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // The payload is the updated ActivityDetail; only the follow state is refreshed
            val activityDetail = payloads[0] as ActivityDetail
            if (activityDetail.followed == 1) {
                holder.followStateImage.setImageResource(R.drawable.icon_followed)
            } else {
                holder.followStateImage.setImageResource(R.drawable.icon_follow)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_explore_activity, parent, false)
        return ActivityViewHolder(view)
    }

    /**
     * Scans the whole list and updates every row whose id matches. It expects activity and st to
     * be non-null on both sides, because !! throws otherwise.
     */
    fun updateFollowState(activityDetail: ActivityDetail) {
        for (idx in 0 until activityDetails.size) {
            val item = activityDetails[idx]
            if (item.activity!!.id == activityDetail.activity!!.id) {
                item.followed = activityDetail.followed
                item.st!!.followUserCount = activityDetail.st!!.followUserCount
                // Passing the detail as payload sends the change to the three-argument
                // onBindViewHolder.
                notifyItemChanged(idx, activityDetail)
            }
        }
    }

    override fun getItemCount(): Int {
        return activityDetails.size
    }

    /**
     * Views are looked up once when the holder is created and reused on each bind.
     */
    inner class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImage = itemView.findViewById<ImageView>(R.id.activity_cover_image)
        val nameText = itemView.findViewById<TextView>(R.id.activity_name_text)
        val timeText = itemView.findViewById<TextView>(R.id.activity_time_text)
        val followStateImage = itemView.findViewById<ImageView>(R.id.follow_state_image)
    }

    interface ActivityClickListener {
        fun onActivityClick(position: Int, data: ActivityDetail)
    }
}
