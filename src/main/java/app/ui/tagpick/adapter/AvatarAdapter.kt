/*
 * Shows a list of users as avatar thumbnails and passes taps to an optional listener. setUsers
 * replaces the whole list and redraws it. Each bind either loads the avatar through Picasso or
 * falls back to the default drawable.
 */
package app.ui.tagpick.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.squareup.picasso.Picasso

class AvatarAdapter(
        context: Context,
        private val listener: OnAvatarClickListener?
) : RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder>() {

    private val users = mutableListOf<User>()

    fun setUsers(data: List<User>) {
        users.clear()
        users.addAll(data)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        val user = users[position]
        // Null or empty URLs skip Picasso entirely, and a failed load also ends on avatar_default.
        if (!user.avatarUrl.isNullOrEmpty()) {
            // The same pixel value is used for width and height; if dp2px(24) returns 72, this is
            // "72x72", passed as both size arguments.
            val size = "${DimenUtils.dp2px(24)}x${DimenUtils.dp2px(24)}"
            Picasso.get()
                    .load(buildThumbnailUrl(user.avatarUrl!!, size, size))
                    .error(R.drawable.avatar_default)
                    .into(holder.avatarImage)
        } else {
            holder.avatarImage.setImageResource(R.drawable.avatar_default)
        }
        // The listener gets the position captured at this bind. It may be null, and then taps do
        // nothing.
        holder.itemView.setOnClickListener {
            listener?.onAvatarClick(user, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tag_avatar, parent, false)
        return AvatarViewHolder(view)
    }

    override fun getItemCount(): Int = users.size

    inner class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: ImageView = itemView.findViewById(R.id.avatar_image)
    }

    interface OnAvatarClickListener {
        fun onAvatarClick(user: User, position: Int)
    }
}
