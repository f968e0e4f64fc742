/*
 * Shows a growable list of users with avatar, nickname, signature, VIP badge, gender icon and a
 * meeting button. Pages of UserItem are appended through addUsers, and clear empties the list.
 * Each bind reads the item's nullable user and resets every view it touches, so recycled rows do
 * not carry over badges or icons. Row and button taps are forwarded to the optional
 * UserActionListener with that user.
 */
package app.checkin.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.User
import com.fenlatro.simul.model.UserItem
import de.hdodenhof.circleimageview.CircleImageView
import com.squareup.picasso.Picasso

/**
 * The listener may be null; taps are then ignored through the safe calls.
 */
class UserListAdapter(context: Context, val listener: UserActionListener?) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    interface UserActionListener {
        /**
         * Both callbacks receive the item's user, which may be null.
         */
        fun onItemClick(user: User?)
        fun onButtonClick(user: User?)
    }

    val users = mutableListOf<UserItem>()

    /**
     * Notifies only the new range: with 10 users and 5 added, rows 10 to 14 are reported as
     * inserted.
     */
    fun addUsers(list: List<UserItem>) {
        val oldCount = users.size
        users.addAll(list)
        notifyItemRangeInserted(oldCount, list.size)
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        val item = users[position]

        holder.nicknameText.text = item.user?.nickname
        holder.signalText.text = item.user?.sign

        // TextUtils.isEmpty is true for both null and "", so either case shows the default avatar
        // without a network load.
        if (TextUtils.isEmpty(item.user?.avatarUrl)) {
            holder.avatarImage.setImageResource(R.drawable.default_avatar)
        } else {
            val dpSize = DimenUtils.dpToPx(52)
            // The pixel size appears twice, joined by x, for example 156 gives "156x156", which is
            // used for both thumbnail dimensions.
            val size = "" + dpSize + "x" + dpSize

            // If the load fails, Picasso shows the default avatar in its place.
            Picasso.get()
                    .load(buildThumbnailUrl(item.user?.avatarUrl!!, size, size))
                    .error(R.drawable.default_avatar)
                    .into(holder.avatarImage)
        }
        // VIP levels 1 and 2 add a badge to the right of the nickname; any other level or a null
        // user clears the drawables.
        when (item.user?.vipLevel) {
            1 -> holder.nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.m_sext, 0)
            2 -> holder.nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_sext_silver, 0)
            else -> holder.nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Sex values 1, 2 and 3 select an icon set. sexLight 1 picks the light variant, and any
        // other value, null included, picks the standard one. Other sex values hide the icon.
        when (item.user?.sex) {
            1 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (item.user?.sexLight) {
                    1 -> holder.genderImage.setImageResource(R.drawable.profile_sex_man_light)
                    2 -> holder.genderImage.setImageResource(R.drawable.profile_sex_man)
                    else -> holder.genderImage.setImageResource(R.drawable.profile_sex_man)
                }
            }
            2 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (item.user?.sexLight) {
                    1 -> holder.genderImage.setImageResource(R.drawable.ic_woman_light)
                    2 -> holder.genderImage.setImageResource(R.drawable.ic_woman)
                    else -> holder.genderImage.setImageResource(R.drawable.ic_woman)
                }
            }
            3 -> {
                holder.genderImage.visibility = View.VISIBLE
                when (item.user?.sexLight) {
                    1 -> holder.genderImage.setImageResource(R.drawable.ic_secret_light)
                    2 -> holder.genderImage.setImageResource(R.drawable.profile_sex_secret)
                    else -> holder.genderImage.setImageResource(R.drawable.profile_sex_secret)
                }
            }
            else -> holder.genderImage.visibility = View.GONE
        }

        // No meeting button on the logged-in user's own entry
        if (item.user?.id == LoginAccountPrefs.getUser()?.id) {
            holder.meetingButton.visibility = View.GONE
        } else {
            holder.meetingButton.visibility = View.VISIBLE
        }
        // The listener is attached even when the button is hidden; it passes the possibly null
        // user.
        holder.meetingButton.setOnClickListener {
            listener?.onButtonClick(item.user)
        }

        holder.itemView.setOnClickListener {
            listener?.onItemClick(item.user)
        }

    }

    /**
     * A plain nested class is used because the holder needs no access to the adapter's state.
     */
    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar_image)
        val nicknameText: TextView = itemView.findViewById(R.id.nickname_text)
        val genderImage: ImageView = itemView.findViewById(R.id.gender_image)
        val signalText: TextView = itemView.findViewById(R.id.signal_text)
        val meetingButton: Button = itemView.findViewById(R.id.meeting_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_info, parent, false)
        return UserViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * Removes all users and refreshes the whole list.
     */
    fun clear() {
        users.clear()
        notifyDataSetChanged()
    }
}
