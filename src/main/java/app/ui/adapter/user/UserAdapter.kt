/*
 * Lists users in a RecyclerView followed by one extra footer row that asks the listener for more.
 * getItemCount adds one slot to the user list, and getItemViewType marks that last slot as type 1.
 * onCreateViewHolder and onBindViewHolder then split on that type into a footer holder or a user
 * holder. User rows pick a placeholder and avatar shape from the user type, show certification
 * badges and titles from the VIP level, and highlight the account currently logged in. The list is
 * only ever replaced whole, through setUsers.
 */
package app.ui.adapter.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.widget.transform.CircleTransform
import app.widget.transform.RoundedCornersTransform
import app.storage.LoginAccountPrefs
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.squareup.picasso.Picasso

class UserAdapter(val context: Context, private val listener: OnUserItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val users = mutableListOf<User>()

    fun setUsers(users: MutableList<User>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    // The last position holds the "more" footer.
    override fun getItemViewType(position: Int): Int {
        // With 3 users the count is 4, so positions 0 to 2 are user rows (type 0) and position 3
        // is the footer (type 1); an empty list yields only the footer.
        return if (position != itemCount - 1) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return UserViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
            )
        }
        return FooterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_user_footer, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any holder other than a user holder is the footer, whose tap calls onMoreClick instead
        // of onItemClick.
        if (holder !is UserViewHolder) {
            holder.itemView.setOnClickListener { listener.onMoreClick() }
            return
        }
        if (users.isEmpty()) {
            return
        }
        val user = users[position]
        // Type 1 uses the audio icon, types 2 and 3 the business avatar, and any other type the
        // default avatar.
        var placeholder = R.drawable.ic_pic_default_avatar
        if (user.type == 1) {
            placeholder = R.drawable.ic_audio2
        } else if (user.type == 2 || user.type == 3) {
            placeholder = R.drawable.ic_pic_default_busniess_avatar
        }
        val avatarUrl = user.avatarUrl
        if (avatarUrl.isNullOrEmpty()) {
            holder.avatar.setImageResource(placeholder)
        } else {
            val size = "${DensityUtils.dp2px(context, 60F)}x${DensityUtils.dp2px(context, 60F)}"
            // Picasso loads the thumbnail with the type's drawable shown meanwhile and on error.
            // Types 2 and 3 get 6 dp rounded corners; every other type gets a circular crop.
            Picasso.get()
                .load(avatarUrl.buildThumbnailUrl(size, size))
                .placeholder(placeholder)
                .error(placeholder)
                .transform(
                    if (user.type != 2 && user.type != 3) CircleTransform() else RoundedCornersTransform(
                        DimenUtils.dp(6)
                    )
                )
                .into(holder.avatar)
        }
        holder.name.text = user.nickname
        // Levels 1 and 2 differ only in the badge drawable, and both show the title only when it
        // is non-blank. Any other level clears the badge and hides the title, which recycled
        // holders need.
        when (user.vipLevel) {
            1 -> {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_book_certify, 0
                )
                if (user.vipTitle.isNullOrBlank()) {
                    holder.vipTitle.visibility = View.GONE
                } else {
                    holder.vipTitle.visibility = View.VISIBLE
                    holder.vipTitle.text = user.vipTitle
                }
            }
            2 -> {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_business_certify, 0
                )
                if (user.vipTitle.isNullOrBlank()) {
                    holder.vipTitle.visibility = View.GONE
                } else {
                    holder.vipTitle.visibility = View.VISIBLE
                    holder.vipTitle.text = user.vipTitle
                }
            }
            else -> {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                holder.vipTitle.visibility = View.GONE
            }
        }
        // Type 0 users hide the ID line; all others show it after its label.
        if (user.type == 0) {
            holder.simulId.visibility = View.GONE
        } else {
            holder.simulId.visibility = View.VISIBLE
            holder.simulId.text = "同感号：${user.simulId}"
        }
        // The user id must be non-null here. The logged-in account gets a different background and
        // a visible status label; other users get the divider background with the label hidden.
        if (LoginAccountPrefs.isCurrentLogin(user.id!!)) {
            holder.itemView.setBackgroundResource(R.drawable.bg_item_merge_layout)
            holder.status.visibility = View.VISIBLE
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_item_merge_divider_layout)
            holder.status.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { listener.onItemClick(position, user) }
    }

    override fun getItemCount(): Int {
        return users.size + 1
    }

    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.avatar_image)
        val name: TextView = itemView.findViewById(R.id.name_text)
        val vipTitle: TextView = itemView.findViewById(R.id.vip_title_text)
        val simulId: TextView = itemView.findViewById(R.id.simul_id_text)
        val status: TextView = itemView.findViewById(R.id.status_text)
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnUserItemClickListener {
        fun onItemClick(position: Int, user: User)
        fun onMoreClick()
    }
}
