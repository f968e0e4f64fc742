/*
 * Feeds a RecyclerView with one activity header at position 0, a footer at the last position and
 * the loaded users in between, so adapter position p maps to userItems[p - 1]. setActivityDetail
 * stores the detail and rebinds the header, addUserItems appends a page of users and inserts their
 * rows before the footer, and refreshFooter rebinds the footer. Binding picks its branch from the
 * holder type and position. Taps on a user row, or on its meeting button, go back to the caller
 * through OnItemClickListener.
 */
package app.activity.detail.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.SimulDataPrefs
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.model.LatLng
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import androidx.recyclerview.widget.DividerItemDecoration
import com.squareup.picasso.Picasso

/**
 * 活动详情列表Adapter
 *
 */
class ActivityDetailAdapter(private val context: Context, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Users appended by addUserItems, in display order; nothing here clears it, so each page adds
     * onto the earlier ones.
     */
    private val userItems: MutableList<UserItem> = mutableListOf()

    /**
     * Null until setActivityDetail is called; the header, the footer's end text and meeting clicks
     * all read it.
     */
    private var activityDetail:ActivityDetail? = null

    fun addUserItems(list:List<UserItem>){
        // Adds one for the header row: with 3 users already shown, a page of 5 is inserted at
        // positions 4 through 8, just before the footer.
        var insertPosition = userItems.size + 1
        userItems.addAll(list)
        notifyItemRangeInserted(insertPosition, list.size)
    }

    fun refreshFooter(loading:Boolean){
        // Rebinds only the last position, the footer, so its visibility and end text follow the
        // current user list.
        notifyItemChanged(itemCount - 1)
    }

    fun setActivityDetail(activityDetail:ActivityDetail){
        this.activityDetail = activityDetail
        // Position 0 is always the header, so only that row is rebound.
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int {
        // The header and footer are always present, so an empty user list still gives 2 rows.
        return userItems.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 is the header, 1 the footer and 2 a user row; with no users, positions 0 and 1 go
        // to the header and footer, so no user row is created.
        return when {
            position == 0 -> {
                0
            }
            position == itemCount - 1 -> {
                1
            }
            else -> {
                2
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ActivityViewHolder && position == 0){
            // Fills the header from activityDetail; the time line dereferences the activity and
            // both of its times with !!, so binding needs a detail with an activity, beginTime and
            // endTime set.
            activityDetail.let {
                val activity = it?.activity
                holder.nameText.text = activity?.name
                if(activity?.tags.isNullOrBlank()){
                    holder.tagsText.visibility = View.GONE
                }else{
                    holder.tagsText.visibility = View.VISIBLE
                    holder.tagsText.text = it?.activity?.showFormatTag()
                }
                if(!activity?.coverUrl.isNullOrBlank()){
                    // Pixel size string built from dp(75) and dp(100); the same string is passed
                    // as both arguments to buildThumbnailUrl.
                    val widthAndHeight = "${DimenUtils.dp(75)}x${DimenUtils.dp(100)}"
                    Picasso.get().load(activity!!.coverUrl!!.buildThumbnailUrl(widthAndHeight, widthAndHeight))
                            .into(holder.coverImage)
                }
                holder.timeText.text = DateUtils.formatDateRange(activity!!.beginTime!!, activity.endTime!!, true)

                holder.layout.setOnClickListener {
                    // The lambda reads the activityDetail field when tapped, not when bound, so it
                    // uses whatever detail is stored at that moment.
                    ActivityDetailActivity.start(context, activityDetail?.activity?.id, null)
                }

                //演艺人员
                if(it?.artists.isNullOrEmpty()){
                    holder.artistRecyclerView.visibility = View.GONE
                }else{
                    holder.artistRecyclerView.visibility = View.VISIBLE
                    holder.artistRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    // Holders are recycled and rebound, so the divider is added only on the first
                    // bind; otherwise each bind would stack one more decoration.
                    if(holder.artistRecyclerView.itemDecorationCount == 0){
                        val divider = DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                        val drawable = ContextCompat.getDrawable(context, R.drawable.activity_party_avatar_divider)!!
                        divider.setDrawable(drawable)
                        holder.artistRecyclerView.addItemDecoration(divider)
                    }
                    // A new adapter is built on every bind and filled with the current artists.
                    val artistProfileAdapter = ArtistProfileAdapter(context, true, null)
                    holder.artistRecyclerView.adapter = artistProfileAdapter
                    artistProfileAdapter.addProfiles(it?.artists!!)
                }

                //想去人数
                val wantGoUserCount = it?.st?.wantGoUserCount ?: 0
                // The count falls back to 0 when the detail or its st is missing, which hides the
                // text.
                if(wantGoUserCount > 0){
                    holder.followUserCountText.visibility = View.VISIBLE
                    holder.followUserCountText.text = "共${it?.st?.wantGoUserCount}人想去"
                }else{
                    holder.followUserCountText.visibility = View.GONE
                }

                //Simul Ticket 票价展示
                activityDetail?.price?.run {
                    // Only a simulTicket of exactly 1 shows the price; null or any other value
                    // hides the whole price layout.
                    if(simulTicket == null || simulTicket != 1){
                        holder.ticketPriceLayout.visibility = View.GONE
                    }else{
                        // The price is hidden when both bounds are absent. Only minPrice is
                        // displayed, or maxPrice when it is the only bound.
                        if(minPrice == null && maxPrice == null){
                            holder.ticketPriceLayout.visibility = View.GONE
                        }else{
                            holder.ticketPriceLayout.visibility = View.VISIBLE
                            holder.ticketPriceText.text = "¥" + (minPrice ?: maxPrice)
                        }
                    }
                } ?: run {
                    // Reached when activityDetail or its price is null, so no stale price stays on
                    // the header.
                    holder.ticketPriceLayout.visibility = View.GONE
                }
            }
        }else if(holder is TipsViewHolder && position == itemCount - 1){
            // With no users loaded, the footer row is hidden entirely.
            if(userItems.size > 0){
                holder.itemView.visibility = View.VISIBLE

                // The end text appears only once the loaded count equals wantGoUserCount, for
                // example 20 of 20; at 10 of 20 the text is cleared.
                if(activityDetail?.st != null && activityDetail?.st!!.wantGoUserCount == userItems.size){
                    holder.tipsText.text = "- 到底了 -"
                }else{
                    holder.tipsText.text = ""
                }
            }else{
                holder.itemView.visibility = View.GONE
            }
        }else if(holder is UserViewHolder && userItems.isNotEmpty()){
            // Shifts past the header: adapter position 1 reads userItems[0].
            val userItem = userItems[position - 1]
            userItem.user.let {
                //头像
                if(!it?.avatarUrl.isNullOrBlank()){
                    val widthAndHeight = "${DimenUtils.dp(40)}x${DimenUtils.dp(40)}"
                    Picasso.get().load(it!!.avatarUrl!!.buildThumbnailUrl(widthAndHeight, widthAndHeight))
                        .into(holder.avatarImage)
                }else{
                    // Cancels any load still pending for this recycled view, so an earlier user's
                    // avatar cannot land on top of the default image.
                    Picasso.get().cancelRequest(holder.avatarImage)
                    holder.avatarImage.setImageResource(R.drawable.avatar_default)
                }

                //名称
                holder.nameText.text = it?.nickname

                //vip类型、性别、个性签名
                when (it?.vipLevel) {
                    // Levels 1 and 2 get a trailing badge; any other value clears the drawables so
                    // a recycled row does not keep a previous user's badge.
                    1 -> {
                        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_simul, 0)
                    }
                    2 -> {
                        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_simul_pro, 0)
                    }
                    else -> {
                        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }

                val sexLight = it?.sexLight
                // Sex codes 1, 2 and 3 each pick an icon, using the light variant when sexLight is
                // 1; any other value hides the icon.
                when (it?.sex) {
                    1 -> {
                        holder.sexImage.visibility = View.VISIBLE
                        holder.sexImage.setImageResource(if (sexLight == 1) R.drawable.ic_male_light else R.drawable.ic_male)
                    }
                    2 -> {
                        holder.sexImage.visibility = View.VISIBLE
                        holder.sexImage.setImageResource(if (sexLight == 1) R.drawable.ic_female_light else R.drawable.ic_female)
                    }
                    3 -> {
                        holder.sexImage.visibility = View.VISIBLE
                        holder.sexImage.setImageResource(if (sexLight == 1) R.drawable.ic_gay_light else R.drawable.ic_gay)
                    }
                    else -> {
                        holder.sexImage.visibility = View.GONE
                    }
                }

                if(it?.sign.isNullOrBlank()){
                    holder.signalText.visibility = View.GONE
                }else{
                    holder.signalText.visibility = View.VISIBLE
                    holder.signalText.text = "“${it?.sign}”"
                }

                // Distance shows only when both stored location values are nonzero and both of the
                // user's coordinate values are positive; a missing coordinate counts as 0.0 and
                // hides the text.
                if (SimulDataPrefs.getDouble("located_latitude") != 0.0 && SimulDataPrefs.getDouble("located_longitude") != 0.0 &&
                    (userItem.coordinate?.latitude ?: 0.0) > 0 &&
                    (userItem.coordinate?.longitude ?: 0.0) > 0) {

                    val start = LatLng(SimulDataPrefs.getDouble("located_latitude"), SimulDataPrefs.getDouble("located_longitude"), false)
                    val end = LatLng(userItem.coordinate?.latitude!!, userItem.coordinate?.longitude!!, false)
                    // calculateLineDistance returns meters, so 2340 m becomes 2.34 after the
                    // division and is shown as 2.3km.
                    val distance = AMapUtils.calculateLineDistance(start, end)
                    holder.distanceText.text = "%.1f".format(distance / 1000) + "km"
                    holder.distanceText.visibility = View.VISIBLE
                }else {
                    holder.distanceText.visibility = View.GONE
                }

                holder.meetingButton.setOnClickListener {
                    // Passes the current activityDetail, which is still null if setActivityDetail
                    // has not run.
                    onItemClickListener.onMeetingClick(userItem, activityDetail)
                }

                holder.itemView.setOnClickListener {
                    onItemClickListener.onUserClick(userItem)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_header_activity_detail, parent, false)
                return ActivityViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_footer_tips, parent, false)
                return TipsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_user_item, parent, false)
                return UserViewHolder(view)
            }
        }
    }

    /**
     * 活动详情
     *
     */
    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout:LinearLayout = itemView.findViewById(R.id.activity_layout)
        val coverImage:ImageView = itemView.findViewById(R.id.activity_cover_image)
        val nameText:TextView = itemView.findViewById(R.id.activity_name_text)
        val tagsText:TextView = itemView.findViewById(R.id.activity_tags_text)
        val timeText:TextView = itemView.findViewById(R.id.activity_time_text)
        val ticketPriceLayout: LinearLayout = itemView.findViewById(R.id.ticket_price_layout)
        val ticketPriceText: TextView = itemView.findViewById(R.id.ticket_price_text)
        val followUserCountText:TextView = itemView.findViewById(R.id.follow_user_count_text)
        val artistRecyclerView:RecyclerView = itemView.findViewById(R.id.artist_recycler_view)
    }

    /**
     * 想去用户
     *
     */
    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage:ImageView = itemView.findViewById(R.id.avatar_image)
        val nameText:TextView = itemView.findViewById(R.id.name_text)
        val sexImage:ImageView = itemView.findViewById(R.id.sex_image)
        val signalText:TextView = itemView.findViewById(R.id.signal_text)
        val distanceText:TextView = itemView.findViewById(R.id.distance_text)
        val meetingButton:Button = itemView.findViewById(R.id.meeting_button)
    }

    /**
     * 拉至列表底部提示
     *
     */
    class TipsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tipsText:TextView = itemView.findViewById(R.id.tips_text)
    }

    interface OnItemClickListener {
        fun onUserClick(userItem:UserItem)
        fun onMeetingClick(userItem:UserItem, activityDetail: ActivityDetail?)
    }

}
