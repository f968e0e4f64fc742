/*
 * Fills a RecyclerView with activity cards from a list of ActivityItem that grows through
 * addActivities and empties through clear, and each change is followed by the matching notify
 * call. onBindViewHolder reads the item's hitInstance, its activity and its price to set the tags,
 * title, covers, coupon, price, a time-based state badge, dates, venue and follow icon, and it
 * hides views whose data is missing. Items with more than one entry in allInstance get a tagged
 * title, a second cover taken from the first entry, and a switch row. Clicks go to the optional
 * listener, and the switch row and the whole card report separately.
 */
package app.checkin.list

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.util.DateUtils
import app.util.DimenUtils
import app.util.TimeUtils
import app.util.buildCropUrl
import app.widget.TagSpan
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Activity
import com.fenlatro.simul.model.ActivityItem
import com.squareup.picasso.Picasso

/**
 * context is used only to resolve colors; a null listener makes both click handlers do nothing.
 */
class ActivityAdapter(private val context: Context, private val listener: OnActivityClickListener?) : RecyclerView.Adapter<ActivityAdapter.ActivityViewHolder>() {

    /**
     * The adapter owns this list; addAll copies the caller's elements into it, so later changes to
     * the caller's list are not seen.
     */
    private val activities: MutableList<ActivityItem> = ArrayList<ActivityItem>()

    /**
     * onAllInstancesClick fires only from the switch row of multi-instance items; onActivityClick
     * fires from the whole card with the position captured at bind time.
     */
    interface OnActivityClickListener {
        fun onAllInstancesClick(activity: ActivityItem)

        fun onActivityClick(position: Int, activity: ActivityItem)
    }

    fun addActivities(activities: List<ActivityItem>) {
        val oldSize = this.activities.size
        this.activities.addAll(activities)
        // The inserted range starts at the old size, so with 10 items held and 5 added, positions
        // 10 to 14 are reported; an empty list reports a zero-count insert.
        notifyItemRangeInserted(oldSize, activities.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; parent is still
        // passed so the layout params are resolved.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_search_activity, parent, false)
        return ActivityViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activityItem: ActivityItem = activities[position]
        // hitInstance may be null, and then activity is null too, so most views below fall back to
        // hidden or default states.
        val instance = activityItem.hitInstance
        val activity: Activity? = instance?.activity

        // 活动标签
        if (activity?.tags.isNullOrBlank()) {
            // This branch is also reached when activity is null, because the safe call yields null
            // tags and isNullOrBlank treats null as blank.
            holder.tagsText.setVisibility(View.GONE)
        } else {
            holder.tagsText.setVisibility(View.VISIBLE)
            holder.tagsText.setText(activity?.showFormatTag())
        }
        // 活动名称或多个场次
        // 全部场次 点击事件
        if ((activityItem.allInstance?.size?: 1) > 1) {
            // This is the multi-instance branch. A null allInstance counts as 1 and an empty one
            // as 0, so both take the else branch; a size of 3 builds this label and the switch
            // text 共3场.
            val title = SpannableStringBuilder("多场")
            // Both spans cover only the label, because they are set before the name is appended;
            // EXCLUSIVE_EXCLUSIVE keeps the appended text from inheriting them. AbsoluteSizeSpan
            // with dip=true means 12dp.
            title.setSpan(AbsoluteSizeSpan(12, true), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val colorBg = ContextCompat.getColor(context, R.color.color_withdraw_tips)
            val colorText = Color.WHITE
            val paddingHorizontal = DimenUtils.dp(2)
            title.setSpan(TagSpan(colorBg, colorText, paddingHorizontal), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            title.append(" ")
            title.append(activity?.name)
            holder.nameText.setText(title)

            // Each branch sets the visibility of coverImage and switchLayout, because recycled
            // holders keep whatever state the previous item left.
            holder.coverImage.setVisibility(View.VISIBLE)
            holder.switchLayout.setVisibility(View.VISIBLE)
            holder.switchText.text = "共" + activityItem.allInstance?.size + "场"
            holder.switchLayout.setOnClickListener { view: View? ->
                listener?.onAllInstancesClick(activityItem)
            }
            // 活动展示图
            val firstInstance = activityItem.allInstance?.get(0)
            // The small cover comes from the first entry of allInstance, not from hitInstance;
            // get(0) cannot fail here because the size is above 1.
            val instanceCoverUrl = firstInstance?.activity?.coverUrl
            if (instanceCoverUrl.isNullOrBlank().not()) {
                // The same width-by-height string is passed twice, plus "10x10"; if dp(75) returns
                // 150 and dp(100) returns 200, it is "150x200".
                val sizeStr: String = DimenUtils.dp(75).toString() + "x" + DimenUtils.dp(100)
                Picasso.get()
                        .load(buildCropUrl(instanceCoverUrl!!, sizeStr, sizeStr, "10x10"))
                        .into(holder.coverImage)
            }
        } else {
            // This resets the title to the plain name, so a recycled multi-instance title with its
            // tag span does not remain.
            holder.nameText.setText(activity?.name)

            holder.coverImage.setVisibility(View.GONE)
            holder.switchLayout.setVisibility(View.GONE)
        }

        // 活动海报（大）
        val activityCoverUrl = activity?.coverUrl
        if (activityCoverUrl.isNullOrBlank().not()) {
            // 90dp x 120dp
            val sizeStr: String = DimenUtils.dp(90).toString() + "x" + DimenUtils.dp(120)
            Picasso.get()
                    .load(buildCropUrl(activityCoverUrl!!, sizeStr, sizeStr))
                    .into(holder.activityCoverImage)
        }
        // 优惠券
        if (activity?.simulCoupon == 1) {
            holder.couponText.setVisibility(View.VISIBLE)
        } else {
            holder.couponText.setVisibility(View.GONE)
        }
        // 票价
        val ticketInfo = instance?.price
        // The else branch runs only when price is non-null and simulTicket is 1, which lets
        // ticketInfo be used without a safe call; a null price hides the row.
        if (ticketInfo?.simulTicket != 1) {
            holder.priceLayout.setVisibility(View.GONE)
        } else {
            when (ticketInfo.ticketStatus) {
                "ONSALE" -> {
                    holder.priceLayout.setVisibility(View.VISIBLE)
                    // This clears the sold-out drawable that the SOLDOUT branch may have set on a
                    // recycled view.
                    holder.ticketPriceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    holder.ticketPriceText.setTextColor(ContextCompat.getColor(context, R.color.simul_favorite_on))
                    // Equal minPrice and maxPrice show one value such as ¥80; otherwise a range
                    // such as ¥80 - ¥280 is shown.
                    if (ticketInfo.minPrice == ticketInfo.maxPrice) {
                        holder.ticketPriceText.text = "¥" + ticketInfo.minPrice()
                    } else {
                        holder.ticketPriceText.text = "¥" + ticketInfo.minPrice() + " - ¥" + ticketInfo.maxPrice()
                    }
                }
                "SOLDOUT" -> {
                    holder.priceLayout.setVisibility(View.VISIBLE)
                    holder.ticketPriceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sold_out, 0)
                    holder.ticketPriceText.setTextColor(ContextCompat.getColor(context, R.color.price_sold_out))
                    if (ticketInfo.minPrice == ticketInfo.maxPrice) {
                        holder.ticketPriceText.text = "¥" + ticketInfo.minPrice()
                    } else {
                        holder.ticketPriceText.text = "¥" + ticketInfo.minPrice() + " - ¥" + ticketInfo.maxPrice()
                    }
                }
                else -> {
                    // Any status other than ONSALE and SOLDOUT hides the price row, even when
                    // simulTicket is 1.
                    holder.priceLayout.setVisibility(View.GONE)
                }
            }
        }
        // 活动状态：未开始，进行中，已结束
        val now = System.currentTimeMillis()
        // A missing begin time becomes 0, which is never in the future. The end time then also
        // defaults to 0, which is below now, so an item without an instance shows the ended badge.
        val beginTime = instance?.activity?.beginTime ?: 0L
        if (beginTime > now) {
            // 还有xx天后开始
            val remainStartTime = TimeUtils.formatRemaining(now, beginTime) + "后"
            holder.stateText.text = remainStartTime
            holder.stateText.setBackgroundResource(R.drawable.bg_activity_state_not_begin)
        } else {
            val endTime = instance?.activity?.endTime ?: 0L
            // At the exact boundaries, beginTime equal to now and endTime equal to now both fall
            // through to ongoing.
            if (endTime < now) {
                // 已结束
                holder.stateText.text = "已结束"
                holder.stateText.setBackgroundResource(R.drawable.bg_activity_state_ended)
            } else {
                // 进行中
                holder.stateText.text = "进行中"
                holder.stateText.setBackgroundResource(R.drawable.bg_activity_state_ongoing)
            }
        }
        // 活动时间
        holder.timeText.text = if (activity != null) DateUtils.formatDateRange(activity.beginTime, activity.endTime, true) else ""
        // 活动场馆
        val venue = instance?.venue
        // The row is hidden rather than left empty when there is no venue, so recycled text never
        // remains.
        if (venue != null) {
            holder.venueText.visibility = View.VISIBLE
            holder.venueText.text = venue.city + " • " + venue.name
        } else {
            holder.venueText.visibility = View.GONE
        }
        // 关注标志
        if (instance?.followed == 0) {
            // Only a value of exactly 0 shows the unfollowed icon; a null instance or any other
            // value shows the followed icon.
            holder.followStateImage.setImageResource(R.drawable.icon_activity_collect)
        } else {
            holder.followStateImage.setImageResource(R.drawable.ic_activity_collect_followed)
        }
        // 事件回调
        holder.itemView.setOnClickListener { view: View? ->
            listener?.onActivityClick(position, activityItem)
        }
    }

    override fun getItemCount(): Int = activities.size

    fun clear() {
        activities.clear()
        // The whole list is dropped, so no narrower range notification applies.
        notifyDataSetChanged()
    }

    /**
     * Every view is looked up once here, so binding does no findViewById calls.
     */
    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var coverImage: ImageView = itemView.findViewById(R.id.multi_activity_cover_image)
        var activityCoverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
        var followStateImage: ImageView = itemView.findViewById(R.id.follow_state_image)

        var stateText: TextView = itemView.findViewById(R.id.activity_state_text)

        var tagsText: TextView = itemView.findViewById(R.id.tags_text)
        var couponText: TextView = itemView.findViewById(R.id.coupon_text)
        var nameText: TextView = itemView.findViewById(R.id.activity_name_text)

        var priceLayout: LinearLayout = itemView.findViewById(R.id.price_layout)
        var ticketPriceText: TextView = itemView.findViewById(R.id.ticket_price_text)

        var timeText: TextView = itemView.findViewById(R.id.activity_time_text)
        var venueText: TextView = itemView.findViewById(R.id.activity_venue_text)

        var switchLayout: FrameLayout = itemView.findViewById(R.id.switch_activity_layout)
        var switchText: TextView = itemView.findViewById(R.id.switch_activity_text)
    }
}
