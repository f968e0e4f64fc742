/*
 * Binds a list of activity details to rows that show a cover thumbnail, name, tags, a followed
 * marker, the users who want to go, the time range and the venue. Callers append pages with
 * addActivities or empty the list with clear, and each call sends the matching RecyclerView
 * notification. Each bind builds a fresh horizontal avatar list for the row's follow users. Avatar
 * taps are ignored, and a tap on the row goes to the optional OnActivityClickListener together
 * with the bound position.
 */
package app.zenvanex.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.checkin.list.SizedUserAvatarAdapter
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.User
import com.squareup.picasso.Picasso

class ActivityAdapter(private val context: Context, private val listener: OnActivityClickListener?) : RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {
    private val activities = mutableListOf<ActivityDetail>()

    /**
     * Notifies only the appended range. For example, with 10 rows present and 5 added, it inserts
     * at position 10 with count 5, so earlier rows are not rebound.
     */
    fun addActivities(addActivities: List<ActivityDetail>) {
        val positionStart = activities.size
        activities.addAll(addActivities)
        notifyItemRangeInserted(positionStart, addActivities.size)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activityDetail = activities[position]
        // The cover is requested as a thumbnail of 90 by 120 dp converted to pixels, so a density
        // of 2 gives "180x240". The same drawable serves as the placeholder and the error image.
        activityDetail.activity?.coverUrl?.let {
            if (!it.isNullOrBlank()) {
                val width = DimenUtils.dpToPx(90)
                val height = DimenUtils.dpToPx(120)
                val size = "${width}x${height}"

                Picasso.get()
                        .load(activityDetail.activity?.coverUrl!!.buildThumbnailUrl(size, size, null))
                        .placeholder(R.drawable.pic_loading)
                        .error(R.drawable.pic_loading)
                        .into(holder.coverImage)
            }
        }

        holder.nameText.text = activityDetail.activity?.name

        // Each tag is written as "#name" followed by two spaces, so tags A and B give "#A  #B  ",
        // trailing spaces included.
        if(activityDetail.tags.isNullOrEmpty()){
            holder.tagText.visibility = View.GONE
        }else{
            val itemBuilder = StringBuilder()
            activityDetail.tags?.forEach{
                itemBuilder.append("#").append(it.name).append("  ")
            }
            holder.tagText.text = itemBuilder.toString()
            holder.tagText.visibility = View.VISIBLE
        }

        // Only a followed value of exactly 1 shows the marker. Any other value, including null,
        // hides it.
        if(activityDetail.followed == 1){
            holder.followTagImage.visibility = View.VISIBLE
        }else{
            holder.followTagImage.visibility = View.GONE
        }

        // Visibility is set both ways in these branches because a recycled holder keeps the state
        // the previous row left.
        if(activityDetail.followUsers.isNullOrEmpty()){
            holder.followedUsersLayout.visibility = View.GONE
            holder.emptyTipsText.visibility = View.VISIBLE
        }else{
            holder.followedUsersLayout.visibility = View.VISIBLE
            holder.emptyTipsText.visibility = View.GONE

            // A new layout manager and adapter are created on every bind, so the nested list never
            // reuses another row's avatars.
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            holder.followUserRecyclerView.layoutManager = layoutManager

            val adapter = SizedUserAvatarAdapter(NoopUserClickListener())
            holder.followUserRecyclerView.adapter = adapter
            adapter.setUsers(activityDetail.followUsers!!)

            // A count of 0 hides the text and 1 to 3 shows the bare count. Other values take the
            // prefixed form, so 5 gives "等5人想去".
            if(activityDetail.st?.wantGoUserCount == 0){
                holder.followUsersCountText.visibility = View.GONE
            }else if(activityDetail.st?.wantGoUserCount == 1 || activityDetail.st?.wantGoUserCount == 2  || activityDetail.st?.wantGoUserCount == 3){
                holder.followUsersCountText.visibility = View.VISIBLE
                holder.followUsersCountText.text = "${activityDetail.st?.wantGoUserCount}人想去"
            }else{
                holder.followUsersCountText.visibility = View.VISIBLE
                holder.followUsersCountText.text = "等${activityDetail.st?.wantGoUserCount}人想去"
            }
        }

        // Both beginTime and endTime must be non-null here, or the bind throws a
        // NullPointerException.
        holder.timeText.text = DateUtils.formatDateRange(activityDetail.activity?.beginTime!!, activityDetail.activity?.endTime!!,
                true)

        if(activityDetail.venue != null){
            // The city and address are joined with a bullet, for example "CityA • Street 1".
            holder.venueNameText.text = "${activityDetail.venue?.city} • ${activityDetail.venue?.address}"
        }

        // The position is the one captured when this row was bound. With a null listener, the tap
        // does nothing.
        holder.itemView.setOnClickListener {
            listener?.onActivityClick(position, activityDetail)
        }
    }

    fun clear() {
        // Every row is removed, so the whole data set is reported as changed instead of a range.
        activities.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_activity, parent, false)
        return ActivityViewHolder(view)
    }

    override fun getItemCount(): Int {
        return activities.size
    }

    /**
     * Looks up each child view once per inflated row, so later binds only set values.
     */
    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emptyTipsText: TextView = itemView.findViewById(R.id.empty_tips)
        val coverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
        val nameText: TextView  = itemView.findViewById(R.id.activity_name_text)
        val tagText: TextView  = itemView.findViewById(R.id.activity_tag_text)
        val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
        val venueNameText: TextView = itemView.findViewById(R.id.venue_name)
        val followTagImage: ImageView = itemView.findViewById(R.id.follow_tag_image)
        val followedUsersLayout: LinearLayout = itemView.findViewById(R.id.followed_users_layout)
        val followUserRecyclerView: androidx.recyclerview.widget.RecyclerView = itemView.findViewById(R.id.follow_user_recycler_view)
        val followUsersCountText: TextView = itemView.findViewById(R.id.follow_users_count)
        val recordUserCountText: TextView = itemView.findViewById(R.id.record_user_count)
        val otherActivitiesText: TextView = itemView.findViewById(R.id.other_activities_text)
        val recordUserLayout: LinearLayout = itemView.findViewById(R.id.record_user_layout)
    }

    interface OnActivityClickListener {
        fun onActivityClick(position: Int, activityDetail: ActivityDetail)
    }

    /**
     * Lets the nested avatar list take taps without any action.
     */
    private class NoopUserClickListener: SizedUserAvatarAdapter.OnUserClickListener {
        override fun onUserClick(user: User, position: Int) {}
    }
}
