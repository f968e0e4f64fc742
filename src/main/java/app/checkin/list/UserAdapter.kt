/*
 * Shows a list of users with name, membership badge, avatar and a line about shared activities,
 * and reports a tap on a row through an optional OnUserClickListener. Rows are only appended
 * through addUsers. onBindViewHolder reads the list by position and marks the logged-in user's own
 * row differently.
 */
package app.checkin.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso
import com.fenlatro.simul.R

public class UserAdapter(
    context: Context,
    private val listener: OnUserClickListener?
) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
    private val users = ArrayList<UserItem>()

    /**
     * positionStart is taken before addAll: with 5 rows and 4 new ones, positions 5 to 8 are
     * announced.
     */
    fun addUsers(users: List<UserItem>) {
        val positionStart = this.users.size
        this.users.addAll(users)
        notifyItemRangeInserted(positionStart, users.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_checkin_user, parent, false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item = users[position]
        item.user?.let { user ->
            holder.nameText.text = user.nickname?:"无名氏"
            // A missing nickname shows a fixed placeholder name. Levels 1 and 2 each set their own
            // badge image, and setImageResource(0) empties the badge for any other level so a
            // recycled row loses it.
            when(user.vipLevel){
                1 ->{
                    holder.vipTagImage.setImageResource(R.drawable.icon_checkin_user_item_vip)
                }
                2 ->{
                    holder.vipTagImage.setImageResource(R.drawable.icon_my_vip_type_two)
                }
                else ->{
                    holder.vipTagImage.setImageResource(0)
                }
            }
            if (TextUtils.isEmpty(user.avatarUrl)) {
                holder.avatarImage.setImageResource(R.drawable.default_avatar)
            } else {
                // Picasso loads the URL asynchronously and falls back to the default avatar if the
                // load fails.
                val request = Picasso.get().load(user.avatarUrl)
                request.error(R.drawable.default_avatar)
                request.into(holder.avatarImage)
            }

            // Each branch sets both background and text so a recycled row never keeps another
            // user's. The own row gets the white background, zero shared activities gets the other
            // background, and any other count is shown, e.g. 3 gives 3次共同经历.
            if (user.id == LoginAccountPrefs.getUser()?.id){
                holder.commonExperienceText.text = "我是自己哦"
                holder.itemView.setBackgroundResource(R.drawable.shape_white_corner6_bg)
            } else if (item.rl?.commonActivityCount == 0){
                holder.itemView.setBackgroundResource(R.drawable.shape_38ffffff_corner6_bg)
                holder.commonExperienceText.text = "尚无共同经历"
            } else {
                holder.itemView.setBackgroundResource(R.drawable.shape_white_corner6_bg)
                holder.commonExperienceText.text = "${item.rl?.commonActivityCount}次共同经历"
            }

            // The listener is optional, so with a null listener a tap does nothing.
            holder.itemView.setOnClickListener {
                user?.let { listener?.onUserClick(user) }
            }
        }
    }

    override fun getItemCount(): Int = users.size

    interface OnUserClickListener {
        fun onUserClick(user: User)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar)
        val nameText: TextView = itemView.findViewById(R.id.name)
        val commonExperienceText: TextView = itemView.findViewById(R.id.common_experience)
        val vipTagImage: ImageView = itemView.findViewById(R.id.vip_tag_image)
    }
}
