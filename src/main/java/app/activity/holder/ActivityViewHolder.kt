/*
 * Looks up the child views of one activity list item once, when the holder is built, so binding
 * code can fill them without calling findViewById again. The views cover the activity info, the
 * artist list and the followed-users list. The init block stores the holder as the item view's
 * tag.
 */
package app.activity.holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R

class ActivityViewHolder(itemView: View) : BaseViewHolder(itemView) {
    // 活动信息区域
    val infoLayout: LinearLayout = itemView.findViewById(R.id.activity_info_layout)
    val coverImage: ImageView = itemView.findViewById(R.id.activity_cover_image)
    val nameText: TextView = itemView.findViewById(R.id.activity_name_text)
    val tagText: TextView = itemView.findViewById(R.id.activity_tag_text)
    val timeText: TextView = itemView.findViewById(R.id.activity_time_text)
    val venueText: TextView = itemView.findViewById(R.id.activity_venue_text)
    val priceText: TextView = itemView.findViewById(R.id.activity_price_text)
    val couponText: TextView = itemView.findViewById(R.id.coupon_text)

    // 艺术家区域
    val artistSectionText: TextView = itemView.findViewById(R.id.artist_section_text)
    val artistRecyclerView: RecyclerView = itemView.findViewById(R.id.artist_recycler_view)

    // 已关注用户区域
    val followedUsersLayout: LinearLayout = itemView.findViewById(R.id.followed_users_layout)
    val followedUsersRecyclerView: RecyclerView = itemView.findViewById(R.id.followed_users_recycler_view)
    val followedUsersText: TextView = itemView.findViewById(R.id.followed_users_text)

    init {
        // Code that has only the item view can get this holder back by casting itemView.tag, as
        // long as nothing else overwrites the tag.
        itemView.tag = this
    }
}
