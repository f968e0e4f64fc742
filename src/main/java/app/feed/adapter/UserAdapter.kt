/*
 * Shows a list of users, each with a name, a status line and an avatar. Items are appended through
 * addUserItems and removed through clear. Binding reads the user and view parts of each item and
 * colors the status by whether a recent want-go activity is present. A tap reports the position
 * and the item to the listener passed to the constructor.
 */
package app.feed.adapter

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
import com.fenlatro.simul.model.UserItem
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso

class UserAdapter(
    private val context: Context,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
    private val userItems = mutableListOf<UserItem>()

    interface OnItemClickListener {
        fun onItemClick(position: Int, userItem: UserItem)
    }

    fun addUserItems(items: List<UserItem>) {
        val size = userItems.size
        userItems.addAll(items)
        // Only the appended range is announced. With 20 existing items and 10 new ones, positions
        // 20 to 29 are inserted.
        notifyItemRangeInserted(size, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_activity_user_small, parent, false))
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item = userItems[position]
        // Precondition: every item has a non-null user and a non-null view. The !! here and on
        // view throws NullPointerException otherwise.
        val user = item.user!!

        // A null or empty nickname skips this block, which leaves the name view's text and end
        // drawable unchanged.
        user.nickname?.takeIf { it.isNotEmpty() }?.let {
            holder.nameView.text = it
            // Only vipLevel 2 shows the ic_vip_s end drawable. Any other level clears all compound
            // drawables, so a recycled row drops an earlier badge.
            if (user.vipLevel == 2) {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_s, 0)
            } else {
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }

        val view = item.view!!
        // With a non-empty msg, the color is live_color when recentWantGoActivity is present and
        // lot_color otherwise. A null or empty msg clears the text and leaves the color as it was.
        view.msg?.takeIf { it.isNotEmpty() }?.let {
            holder.statusView.text = it
            item.recentWantGoActivity?.let {
                holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.live_color))
            } ?: run {
                holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.lot_color))
            }
        } ?: run { holder.statusView.text = null }

        // The same size string is passed as both size arguments to buildThumbnailUrl. A null or
        // empty avatarUrl shows ic_default_avatar instead.
        user.avatarUrl?.takeIf { it.isNotEmpty() }?.let {
            // Thumbnail size as "WIDTHxHEIGHT" in pixels
            val imageSize = "${DimenUtils.getPixelSize(45)}x${DimenUtils.getPixelSize(45)}"
            Picasso.get().load(buildThumbnailUrl(it, imageSize, imageSize))
                .into(holder.avatarView)
        } ?: holder.avatarView.setImageResource(R.drawable.ic_default_avatar)

        holder.itemView.setOnClickListener {
            onItemClickListener.onItemClick(position, item)
        }
    }

    override fun getItemCount(): Int = userItems.size

    fun clear() {
        userItems.clear()
        notifyDataSetChanged()
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val statusView: TextView = itemView.findViewById(R.id.status)
        val avatarView: ImageView = itemView.findViewById(R.id.user_avatar)
    }
}
