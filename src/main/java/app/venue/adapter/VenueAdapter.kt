/*
 * Shows a growing list of venue rows in a RecyclerView. Callers append pages through addVenues or
 * empty the list with clear, and RecyclerView reads the single mVenues list through getItemCount
 * and onBindViewHolder. Binding loads the logo and cover with Picasso and falls back to local
 * drawables when a URL is null or blank. It also marks VIP venues with an icon and passes row taps
 * to the optional listener.
 */
package app.venue.adapter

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
import com.fenlatro.simul.model.VenueItem
import com.squareup.picasso.Picasso

/**
 * 场馆适配器
 */
class VenueAdapter(context: Context, private val mListener: OnVenueClickListener?)
    : RecyclerView.Adapter<VenueAdapter.VenueViewHolder>() {
    /**
     * Backing list shared by every adapter method. Only addVenues and clear change it, and each
     * change is followed by a notify call so RecyclerView stays in step with its size.
     */
    private val mVenues: MutableList<VenueItem> = mutableListOf()

    /**
     * 添加场馆列表
     */
    fun addVenues(venues: List<VenueItem>) {
        // The start index must be read before addAll: with 10 venues held and 5 added,
        // RecyclerView is told about positions 10 to 14.
        val positionStart = mVenues.size
        mVenues.addAll(venues)
        this.notifyItemRangeInserted(positionStart, venues.size)
    }

    /**
     * 清空场馆列表
     */
    fun clear() {
        mVenues.clear()
        // Every row was removed, so a full refresh is signalled instead of a ranged one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VenueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_normal_venue, parent, false)
        return VenueViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mVenues.size
    }

    override fun onBindViewHolder(venueViewHolder: VenueViewHolder, position: Int) {
        // The item may carry a null venue. Then every venue?. access below yields null, so the
        // default logo and the cover placeholder are shown, the name is empty and the VIP icon is
        // cleared.
        val item = mVenues[position]
        val venue = item.venue

        // 设置logo
        if (venue?.logo.isNullOrBlank()) {
            venueViewHolder.logoImage.setImageResource(R.drawable.ic_user_default)
        } else {
            // The size string joins two DimenUtils.dp(30) results with an x and is passed as both
            // arguments of buildThumbnailUrl. For example, if each call returns 90, the string is
            // "90x90". The blank check above means logo is non-null here, so the !! holds.
            val logoSize = "${DimenUtils.dp(30)}x${DimenUtils.dp(30)}"
            Picasso.get().load(venue?.logo!!.buildThumbnailUrl(logoSize, logoSize))
                    .placeholder(R.drawable.ic_user_default)
                    .error(R.drawable.ic_user_default)
                    .into(venueViewHolder.logoImage)
        }

        // 设置背景
        if (venue?.cover?.thumbnailUrl.isNullOrBlank()) {
            // 占位图
            Picasso.get().load(R.drawable.bg_theater_placeholder).into(venueViewHolder.coverImage)
        } else {
            // 加载图片
            val coverSize = "${DimenUtils.dp(165)}x${DimenUtils.dp(100)}"
            // The cover size puts the dp(165) result first and the dp(100) result second, and the
            // same string goes into both buildThumbnailUrl arguments.
            Picasso.get().load(venue?.cover?.thumbnailUrl!!.buildThumbnailUrl(coverSize, coverSize))
                    .placeholder(R.drawable.bg_theater_placeholder)
                    .error(R.drawable.bg_theater_placeholder)
                    .into(venueViewHolder.coverImage)
        }

        // 设置场馆名称
        venueViewHolder.nameText.text = venue?.name

        // 设置Vip状态
        if (venue?.vipLevel == 1) {
            venueViewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_theater_vip, 0)
        } else {
            // Holders are reused, so a row last bound to a VIP venue would keep its icon unless
            // the drawables are cleared here.
            venueViewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // 设置近几周表演数
        if (item.recentActivityCount == 0) {
            // With no recent shows, only the distance and a trailing space are shown. Otherwise,
            // for example, distance 3.2, recentWeeks 2 and count 5 give "3.2km • 最近2周有5场演出".
            venueViewHolder.distanceText.text = "${item.distance}km "
        } else {
            venueViewHolder.distanceText.text = "${item.distance}km • 最近${item.recentWeeks}周有${item.recentActivityCount}场演出"
        }

        // 设置点击监听
        venueViewHolder.itemView.setOnClickListener {
            // mListener is nullable, so taps do nothing when no listener was given. When one is
            // set, it receives the position and item captured when this row was bound.
            mListener?.onItemClick(position, item)
        }
    }

    /**
     * ViewHolder
     */
    inner class VenueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var coverImage: ImageView = itemView.findViewById(R.id.venue_cover)
        var logoImage: ImageView = itemView.findViewById(R.id.venue_logo)
        var nameText: TextView = itemView.findViewById(R.id.venue_name)
        var distanceText: TextView = itemView.findViewById(R.id.distance)
    }

    /**
     * 点击回调接口
     */
    interface OnVenueClickListener {
        fun onItemClick(position: Int, item: VenueItem)
    }
}
