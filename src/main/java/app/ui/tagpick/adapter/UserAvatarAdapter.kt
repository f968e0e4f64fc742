/*
 * Shows a row of round user avatars that overlap one another. Each avatar is loaded from a
 * thumbnail URL with Picasso, with a built-in image as the fallback. The list is replaced as a
 * whole through setUsers. The listener may be null, in which case taps do nothing.
 */
package app.ui.tagpick.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.UserItem
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

class UserAvatarAdapter(context: Context, private val clickListener: UserAvatarAdapter.OnUserClickListener?) :
        RecyclerView.Adapter<UserAvatarAdapter.UserAvatarHolder>() {
    private val userItems: MutableList<UserItem> = mutableListOf()

    fun setUsers(list: List<UserItem>) {
        userItems.clear()
        userItems.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: UserAvatarHolder, position: Int) {
        val userItem = userItems[position]
        userItem.run {
            holder.also {
                // TextUtils.isEmpty is true for null, so the !! below only runs on a non-empty
                // URL.
                if (!TextUtils.isEmpty(user?.avatarUrl)) {
                    // Builds one size string, such as 90x90 when dp2px(30) returns 90, and passes
                    // it as both size arguments.
                    val size = "${DimenUtils.dp2px(30)}x${DimenUtils.dp2px(30)}"
                    Picasso.get().load(buildThumbnailUrl(user?.avatarUrl!!, size, size)).apply {
                        // The default icon covers both loading and failed loads; a missing URL
                        // uses icon_user_avatar instead.
                        placeholder(R.drawable.ic_user_default)
                        error(R.drawable.ic_user_default)
                        into(it.avatar)
                    }
                } else {
                    it.avatar.setImageResource(R.drawable.icon_user_avatar)
                }

                // Avatars overlap through a negative end margin, except the last one
                if (position == (userItems.size - 1)) {
                    val params = FrameLayout.LayoutParams(it.container.layoutParams)
                    params.setMargins(0, 0, 0, 0)
                    holder.container.layoutParams = params
                } else {
                    val params = FrameLayout.LayoutParams(it.container.layoutParams)
                    params.setMargins(0, 0, DimenUtils.dp2px(-8), 0)
                    holder.container.layoutParams = params
                }

                it.itemView.setOnClickListener {
                    clickListener?.onUserClick(userItem, position)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserAvatarHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_take_pick_list_user_avatar_layout, parent, false)
        return UserAvatarHolder(v)
    }

    override fun getItemCount() = userItems.size

    inner class UserAvatarHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = v.findViewById(R.id.container)
        val avatar: CircleImageView = v.findViewById(R.id.user_avatar)
    }

    interface OnUserClickListener {
        fun onUserClick(user: UserItem, position: Int)
    }
}
