package app.checkin.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.fenlatro.simul.R
import com.fenlatro.simul.model.User

import de.hdodenhof.circleimageview.CircleImageView

import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.squareup.picasso.Picasso

/**
 * This class implements an [RecyclerView.Adapter] to support each user item that could be included
 * into a grid layout.
 *
 */
class SizedUserAvatarAdapter(val listener: OnUserClickListener)
    : RecyclerView.Adapter<SizedUserAvatarAdapter.UserViewHolder>() {

    private val users: MutableList<User>
    /**
     * users holds the full list from setUsers. displayedUsers holds at most its first three and is
     * the only list the adapter binds.
     */
    private val displayedUsers: MutableList<User>

    init {
        users = mutableListOf()
        displayedUsers = mutableListOf()
    }

    /**
     * Provide a reference to the views from the inflated view.
     */
    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: FrameLayout = view.findViewById(R.id.container)
        val avatarView: CircleImageView = view.findViewById(R.id.user_avatar)
        val defaultLayoutParams: ViewGroup.LayoutParams = container.layoutParams
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sized_user_avatar, parent, false)
        return UserViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager).
     */
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        val item = displayedUsers[position]
        // The placeholder is set explicitly, so a reused holder does not keep the previous user's
        // avatar.
        if (item.avatarUrl.isNullOrEmpty()) {
            Picasso.get().cancelRequest(holder.avatarView)
            holder.avatarView.setImageResource(R.drawable.img_profile_placeholder)
        } else {
            // 30 dp converted to pixels, used for both size arguments so the requested image
            // matches the on-screen avatar size.
            val urlSize = DimenUtils.dpToPx(30)
            val imageUrl = buildThumbnailUrl(
                item.avatarUrl!!, "${urlSize}x${urlSize}", "${urlSize}x${urlSize}")
            Picasso.get().load(imageUrl).into(holder.avatarView)
        }

        // 最后一个 item 去掉 margins
        if (position == displayedUsers.size - 1) {
            val layoutParams = FrameLayout.LayoutParams(holder.container.layoutParams)
            layoutParams.setMargins(0, 0, 0, 0)
            holder.container.layoutParams = layoutParams
        } else {
            holder.container.layoutParams = holder.defaultLayoutParams
        }

        holder.itemView.setOnClickListener {
            // item and position come from displayedUsers, so position is always between 0 and 2.
            listener.onUserClick(item, position)
        }
    }

    // Return the size of your dataset (invoked by the layout manager).
    override fun getItemCount(): Int {
        return displayedUsers.size
    }

    fun setUsers(list: List<User>) {
        users.clear()
        users.addAll(list)

        // 只显示前三个
        displayedUsers.clear()
        // For example, with 5 users the first three are shown and users keeps all five. take(3)
        // returns a new list, so displayedUsers does not share storage with users.
        if (users.size > 3) {
            displayedUsers.addAll(users.take(3).toMutableList())
        } else {
            displayedUsers.addAll(users)
        }

        // The full dataset is refreshed because the displayed list is rebuilt from scratch on
        // every call.
        notifyDataSetChanged()
    }

    /**
     * Interface to listen for the click event.
     */
    interface OnUserClickListener {
        fun onUserClick(user: User, position: Int)
    }
}
