/*
 * Shows a growing list of users in a RecyclerView, each row with an avatar thumbnail, nickname and
 * optional VIP badge and title. setData appends users to the backing list and notifies the new
 * range, onBindViewHolder fills a recycled row from that list, and tapping a row hands its user to
 * the optional listener.
 */
package app.order.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.User

import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

class UserAdapter(private val listener: OnItemClickListener?) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    /**
     * Only grows: setData appends to it, and nothing here removes or clears entries.
     */
    private val users: MutableList<User> = mutableListOf()

    interface OnItemClickListener {
        fun onItemClick(user: User)
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val vipTitleText: TextView = itemView.findViewById(R.id.vip_title_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val user = users[position]
        // 头像加载
        if (!user.avatarUrl.isNullOrBlank()) {
            val dimension = DimenUtils.dp(50)
            val thumbnailUrl = buildThumbnailUrl(user.avatarUrl!!, "${dimension}x${dimension}", "${dimension}x${dimension}")
            val request = Picasso.get().load(thumbnailUrl)
            request.placeholder(R.drawable.app_ic_default_head)
            request.error(R.drawable.app_ic_default_head)
            request.into(holder.avatarImage)
        } else {
            // Cancel any load still pending from this holder's previous row, so it cannot later
            // replace the default head shown here.
            Picasso.get().cancelRequest(holder.avatarImage)
            holder.avatarImage.setImageResource(R.drawable.app_ic_default_head)
        }
        holder.nameText.text = user.nickname

        // Both branches set the badge drawable and title visibility, since a recycled holder may
        // still show another user's VIP state.
        if (user.vipLevel == 1) {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.app_ic_anchor_vip, 0)
            if (user.vipTitle.isNullOrBlank()) {
                holder.vipTitleText.visibility = View.GONE
            } else {
                holder.vipTitleText.visibility = View.VISIBLE
                holder.vipTitleText.text = user.vipTitle
            }
        } else {
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            holder.vipTitleText.visibility = View.GONE
        }

        // The lambda captures this row's user; with a null listener the tap does nothing.
        holder.itemView.setOnClickListener {
            listener?.onItemClick(user)
        }
    }

    override fun getItemCount(): Int = users.size

    fun setData(list: List<User>) {
        val positionStart = users.size
        users.addAll(list)
        // Only the appended range is announced: with 10 users held and 5 added, positions 10 to 14
        // are inserted.
        notifyItemRangeInserted(positionStart, list.size)
    }
}
