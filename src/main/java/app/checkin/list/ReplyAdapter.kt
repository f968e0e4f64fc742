/*
 * Shows the replies under one comment in a nested list, with author, badge, reply text and age,
 * and reports taps and long presses through OnReplyActionListener. CommentAdapter builds one per
 * bound comment and fills it through addReplies, which only appends. onBindViewHolder reads the
 * list by position, and events carry the reply's index in it.
 */
package app.checkin.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.util.TimeUtils
import com.bumptech.glide.Glide
import com.fenlatro.simul.model.ReplyItem
import com.fenlatro.simul.model.User
import de.hdodenhof.circleimageview.CircleImageView
import com.fenlatro.simul.R

class ReplyAdapter(
    private val context: Context,
    private val authorUserId: String,
    private val onItemClickListener: OnReplyActionListener
) : RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder>() {

    private val replies: MutableList<ReplyItem> = ArrayList<ReplyItem>()

    /**
     * Appends and notifies only the new range: 3 existing plus 2 new announces positions 3 and 4.
     * Earlier rows keep their indices, which lets the click handlers use the bind-time position.
     */
    fun addReplies(list: List<ReplyItem>) {
        val size: Int = replies.size
        replies.addAll(list)
        notifyItemRangeInserted(size, list.size)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReplyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_reply, parent, false)
        return ReplyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ReplyViewHolder, position: Int) {
        val item: ReplyItem = replies[position]
        // 用户头像、昵称等信息
        if (item.user == null) {
            // With no user, every user-dependent view is reset. Glide.clear cancels any load still
            // running for this recycled image, so it cannot later replace the default avatar.
            holder.authorText.visibility = View.GONE
            holder.nameText.text = ""
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            Glide.with(context).clear(holder.avatarImage)
            holder.avatarImage.setImageResource(R.drawable.default_avatar)
            holder.avatarImage.setOnClickListener(null)
        }
        // Same author-badge, name, level-badge and avatar rules as CommentAdapter, applied to each
        // reply.
        item.user?.let { user ->
            // 作者显示标签
            if (user.id == authorUserId) {
                holder.authorText.visibility = View.VISIBLE
            } else {
                holder.authorText.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(user.nickname)) {
                holder.nameText.text = user.nickname
            } else {
                holder.nameText.text = ""
            }
            // 用户标签
            when (user.vipLevel) {
                1 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.icon_checkin_user_item_vip,
                        0
                    )
                }

                2 -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.icon_my_vip_type_two,
                        0
                    )
                }

                else -> {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                }
            }
            //用户头像
            if (!TextUtils.isEmpty(user.avatarUrl)) {
                Glide.with(context)
                    .load(user.avatarUrl)
                    .into(holder.avatarImage)
            } else {
                holder.avatarImage.setImageResource(R.drawable.default_avatar)
            }
            // 头像点击
            holder.avatarImage.setOnClickListener {
                onItemClickListener?.onUserClick(item.user!!)
            }
        }
        // 回复内容
        if (!TextUtils.isEmpty(item.reply?.text)) {
            // A reply aimed at another user is prefixed with that user's nickname, e.g. toUser
            // nickname A and text hi gives 回复@A：hi. An empty text blanks the line even when toUser
            // is set.
            if (item.toUser != null) {
                holder.replyText.text = "回复@${item.toUser?.nickname}：${item.reply?.text}"
            } else {
                holder.replyText.text = item.reply?.text
            }
        } else {
            holder.replyText.text = ""
        }
        // 回复时间
        holder.timeText.text = TimeUtils.formatTimeAgo(item.reply!!.createTime!!);
        // 回复点击
        holder.itemView.setOnClickListener {
            // position is the bind-time index; it stays valid because rows are only ever appended.
            onItemClickListener.onReplyClick(position, item)
        }

        // 回复长点击
        if (item.user?.id == LoginAccountPrefs.getUser()?.id) {
            // Only the logged-in user's own replies get a long-press handler; returning true keeps
            // the click handler from also firing.
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick (v: View): Boolean {
                    onItemClickListener.onReplyLongClick(position, item)
                    return true
                }
            })
        } else {
            // 复用的视图不保留他人回复的长按
            holder.itemView.setOnLongClickListener(null)
        }
    }

    override fun getItemCount(): Int = replies.size

    /**
     * CommentAdapter implements this to add the parent comment and its position before passing
     * events on.
     */
    interface OnReplyActionListener {
        fun onReplyClick(position: Int, replyItem: ReplyItem)
        fun onReplyLongClick(position: Int, replyItem: ReplyItem)
        fun onUserClick (user: User)
    }

    /**
     * replyText is bound to the view whose id is comment in the reply layout.
     */
    class ReplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar)
        val nameText: TextView = itemView.findViewById(R.id.name)
        val authorText: TextView = itemView.findViewById(R.id.author_text)
        val replyText: TextView = itemView.findViewById(R.id.comment)
        val timeText: TextView = itemView.findViewById(R.id.time)
    }
}
