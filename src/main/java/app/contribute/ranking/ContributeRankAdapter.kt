/*
 * Adapter for a contribution ranking with one header row at position 0, followed by one row per
 * contributor, so adapter position p shows contributors[p - 1] and that position doubles as the
 * rank number. addContributors appends items and reports insertions offset by one for the header;
 * clear empties the list while the header stays. Item rows load an avatar through Picasso with a
 * fallback based on user type, mark VIP levels with a trailing icon and report taps through
 * OnItemClickListener.
 */
package app.contribute.ranking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.CircleTransform
import app.util.DensityUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.User
import com.squareup.picasso.Picasso

class ContributeRankAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds only the contributor rows; the header has no entry here, which is why positions and
     * counts elsewhere are shifted by one.
     */
    private val contributors: ArrayList<ContributeUser> = ArrayList()

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, item: ContributeUser)
    }

    fun addContributors(items: List<ContributeUser>) {
        // Shifted by one for the header. Example: with 3 contributors at positions 1 to 3, adding
        // 2 reports an insertion of 2 items starting at position 4.
        val positionStart = contributors.size + 1
        contributors.addAll(items)
        notifyItemRangeInserted(positionStart, items.size)
    }

    fun clear() {
        contributors.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The count is never below 1, so the header shows even when there are no contributors.
        return contributors.size + 1//插入头部
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Header holders are left unbound; only contributor rows receive data.
        if (holder is ItemViewHolder) {
            val contributeUser: ContributeUser = contributors[position - 1]
            // Fallback avatar by user type: type 1 and types 2 or 3 each get their own background,
            // and anything else, including a missing user, gets the default woman avatar.
            val defaultAvatarResId: Int = when (contributeUser.user?.user?.type) {
                1 -> {
                    R.drawable.default_avatar_bgcolor1
                }
                2, 3 -> {
                    R.drawable.default_avatar_bgcolor2
                }
                else -> {
                    R.drawable.default_avatar_woman
                }
            }
            val profile: User? = contributeUser.user?.user
            val avatarUrl: String? = profile?.avatarUrl
            if (avatarUrl.isNullOrEmpty()) {
                holder.avatarImage.setImageResource(defaultAvatarResId)
            } else {
                // The requested thumbnail matches the 40dp view in pixels, for example 120x120 on
                // a density-3 screen; the fallback avatar is used both while loading and on
                // failure.
                val size: Int = DensityUtils.dp2px(context, 40F)
                val request = Picasso
                    .get()
                    .load(
                        buildThumbnailUrl(
                            avatarUrl,
                            "${size}x$size",
                            "${size}x$size"
                        )
                    )
                request.placeholder(defaultAvatarResId)
                request.error(defaultAvatarResId)
                request.transform(CircleTransform())
                request.into(holder.avatarImage)
            }
            // The rank shown is the adapter position, which starts at 1 because the header takes
            // position 0.
            holder.orderText.text = position.toString()
            holder.nameText.text = profile?.nickname
            when (profile?.vipLevel) {
                1 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_vip_tag,
                        0
                    )
                }
                2 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.icon_hypervip_small,
                        0
                    )
                }
                else -> {
                    // Clearing the icon matters because holders are reused; otherwise a row could
                    // keep a VIP badge from an earlier binding.
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

            holder.contributeText.text = contributeUser.contribute?.contributeVal.toString()
            // Both branches set the visibility for the same reuse reason; a null or empty title
            // hides the badge.
            if (contributeUser.contribute?.honorTitle.isNullOrEmpty()) {
                holder.honorTitleText.visibility = View.GONE
            } else {
                holder.honorTitleText.visibility = View.VISIBLE
                holder.honorTitleText.text = contributeUser.contribute?.honorTitle
            }

            // Passes the position and contributor captured when this row was bound.
            holder.itemView.setOnClickListener { v ->
                onItemClickListener.onItemClick(position, contributeUser)
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)


    inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal val orderText: TextView = itemView.findViewById(R.id.order_text)
        internal val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        internal val nameText: TextView = itemView.findViewById(R.id.name_text)
        internal val honorTitleText: TextView = itemView.findViewById(R.id.honor_title_text)
        internal val contributeText: TextView = itemView.findViewById(R.id.contribute_text)
    }

    /**
     * Type 0 marks the header at position 0 and type 1 marks each contributor row;
     * onCreateViewHolder picks the layout by these values.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                0
            }
            else -> {
                //普通条目
                1
            }
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view: View = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.item_contribute_rank_header,
                    parent,
                    false
                )
            return HeaderViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.item_contribute_rank,
                parent,
                false
            )
            return ItemViewHolder(view)
        }
    }

}
