/*
 * Binds a list of users, each paired with a view description, into RecyclerView rows showing an
 * avatar, a nickname, a message line and a tag marking the logged-in account. The list can be
 * replaced whole through setData or extended through appendUsers, and onBindViewHolder reads from
 * it by position. Each row reports taps to the listener, which may be null, in which case taps do
 * nothing.
 */
package app.contribute.ranking

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.util.DimenUtils
import app.util.buildThumbnailUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.PersonalCommonUser
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class PersonalUserAdapter(
    val context: Context,
    val listener: OnUserClickListener?
) : RecyclerView.Adapter<PersonalUserAdapter.PersonalUserViewHolder>() {

    private val users: MutableList<PersonalCommonUser> = mutableListOf()

    /**
     * Replaces the whole list and redraws every row, unlike appendUsers, which reports only the
     * newly added range.
     */
    fun setData(users: List<PersonalCommonUser>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun appendUsers(users: List<PersonalCommonUser>) {
        val count = this.users.size
        this.users.addAll(users)
        notifyItemRangeInserted(count, users.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalUserViewHolder {
        return PersonalUserViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_personal_user, parent, false)
        )
    }

    override fun onBindViewHolder(holder: PersonalUserViewHolder, position: Int) {
        val personalCommonUser = users[position]
        // Without an avatar URL, any pending Picasso request on the recycled view is cancelled
        // before the default avatar is shown, so a late load cannot overwrite it.
        if (!personalCommonUser.user?.avatarUrl.isNullOrBlank()) {
            val size = "${DimenUtils.dp(40)}x${DimenUtils.dp(40)}"
            Picasso.get()
                .load(personalCommonUser.user?.avatarUrl!!.buildThumbnailUrl(size, size))
                .into(holder.avatar)
        } else {
            Picasso.get().cancelRequest(holder.avatar)
            holder.avatar.setImageResource(
                R.drawable.ic_pic_default_avatar
            )
        }
        // Every item must carry a non-null user and, further down, a non-null view; the !!
        // assertions throw otherwise.
        val user = personalCommonUser.user!!
        if (!TextUtils.isEmpty(user.nickname)) {
            holder.name.text = user.nickname
            // The vipLevel 2 badge is drawn only beside a non-empty nickname. Every other path
            // clears the end drawable, because the holder may have shown one for an earlier item.
            if (user.vipLevel == 2) {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_home_recommand_busniess, 0
                )
            } else {
                holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        } else {
            holder.name.text = user.nickname
            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.msg.text = personalCommonUser.view?.description
        val view = personalCommonUser.view!!
        // Only a highlight flag of 0 gives the muted color; any other value uses the accent color.
        if (view.isMsgHighlight == 0) {
            holder.msg.setTextColor(ContextCompat.getColor(context, R.color.m_4))
        } else {
            holder.msg.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
        // The tag shows when this row's user id equals the stored login user's id; with no stored
        // user, the comparison is made against null.
        if (user.id == LoginAccountPrefs.getUser()?.id) {
            holder.tag.visibility = View.VISIBLE
        } else {
            holder.tag.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { v: View? ->
            listener?.onItemClick(
                position,
                personalCommonUser
            )
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    inner class PersonalUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: CircleImageView = itemView.findViewById(R.id.avatar)
        val name: TextView = itemView.findViewById(R.id.name)
        val msg: TextView = itemView.findViewById(R.id.msg)
        val tag: TextView = itemView.findViewById(R.id.tag)
    }

    interface OnUserClickListener {
        fun onItemClick(position: Int, personalCommonUser: PersonalCommonUser)
    }
}
