/*
 * Shows a list of comments, each with its author, text, age and a nested list of replies, and
 * sends taps and long presses back through OnCommentActionListener. Callers change rows through
 * addComment, addComments, removeComment and refreshComment. Each of these edits the backing list
 * and then notifies RecyclerView, and onBindViewHolder reads that list by position. Every bind
 * builds a new ReplyAdapter for the row and passes its events upward with the comment and its
 * position added. The author badge is shown wherever a user id equals the authorUserId given at
 * construction.
 */
package app.checkin.list

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.storage.LoginAccountPrefs
import app.util.TimeUtils
import com.bumptech.glide.Glide
import com.fenlatro.simul.model.CommentItem
import com.fenlatro.simul.model.ReplyItem
import com.fenlatro.simul.model.User
import de.hdodenhof.circleimageview.CircleImageView
import com.fenlatro.simul.R

class CommentAdapter(
    private val context: Context,
    private val authorUserId: String,
    private val onItemClickListener: OnCommentActionListener
) : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {

    private val comments = ArrayList<CommentItem>()

    override fun getItemCount(): Int = comments.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CommentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    /**
     * Recycled holders keep whatever the last bind set, so the user branches below set both the
     * shown and the hidden state of each view, badge and listener.
     */
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val item: CommentItem = comments[position]
        // 用户头像、昵称等信息
        item.user?.let { user ->
            // 作者显示标签
            if (user.id == authorUserId) {
                holder.authorText.visibility = View.VISIBLE
            } else {
                holder.authorText.visibility = View.GONE
            }
            // 用户昵称
            if (!TextUtils.isEmpty(user.nickname)) {
                holder.nameText.text = user.nickname
            } else {
                holder.nameText.text = ""
            }
            // 用户标签
            when (user.vipLevel) {
                // Levels 1 and 2 each put their own badge at the right end of the name; any other
                // level clears the drawables so a recycled row drops its earlier badge.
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
        // 评论内容
        holder.commentText.text = item.comment?.text
        // 评论时间
        holder.timeText.text = TimeUtils.formatTimeAgo(item.comment!!.createTime!!)

        // 回复列表
        if (item.replies == null || item.replies!!.isEmpty()) {
            // A null or empty replies list hides the reply area and builds no nested adapter.
            holder.replyLayout.visibility = View.GONE
        } else {
            holder.replyLayout.visibility = View.VISIBLE
            // A new layout manager and adapter are built on every bind, so the nested list shows
            // exactly item.replies as it is at bind time; refreshComment relies on this to redraw
            // replies changed in place.
            holder.replyRecyclerView.layoutManager = LinearLayoutManager(context)
            // The anonymous listener closes over this holder and item, so a reply event always
            // reports the comment this holder held when the reply list was built.
            val adapter = ReplyAdapter(
                context,
                authorUserId,
                object : ReplyAdapter.OnReplyActionListener {
                    override fun onUserClick(user: User) {
                        this@CommentAdapter.onItemClickListener.onUserClick(user)
                    }
                    override fun onReplyClick(replyPosition: Int, replyItem: ReplyItem) {
                        // The reply is passed up together with its comment and that comment's
                        // current position, which a comment added above it has moved.
                        this@CommentAdapter.onItemClickListener.onReplyClick(holder.adapterPosition, item, replyPosition, replyItem)
                    }

                    override fun onReplyLongClick(replyPosition: Int, replyItem: ReplyItem) {
                        this@CommentAdapter.onItemClickListener.onReplyLongClick(holder.adapterPosition, item, replyPosition, replyItem)
                    }

                })
            holder.replyRecyclerView.adapter = adapter
            // 加载回复列表
            if (item.st!!.replyCount > 0) {
                adapter.addReplies(item.replies!!)
                // 点击更多回复
                if (item.st!!.replyCount > item.replies!!.size) {
                    holder.loadMoreLayout.visibility = View.VISIBLE
                    holder.loadMoreText.text = "展开 ${item.st!!.replyCount - item.replies!!.size} 条回复"
                    holder.loadMoreText.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.icon_checkin_comment_item_down, 0)
                } else if(item.st!!.replyCount > 4){
                    holder.loadMoreLayout.visibility = View.VISIBLE
                    holder.loadMoreText.text =  "收起"
                    holder.loadMoreText.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.icon_checkin_comment_item_up, 0)
                } else {
                    holder.loadMoreLayout.visibility = View.GONE
                }
            } else {
                holder.loadMoreLayout.visibility = View.GONE
            }
            // The current label decides the flag: true while the collapse label shows, otherwise
            // false.
            holder.loadMoreText.setOnClickListener {
                if (holder.loadMoreText.text == "收起" && holder.loadMoreText.visibility == View.VISIBLE) {
                    onItemClickListener.onRepliesToggle(true, holder.adapterPosition, item)
                } else {
                    onItemClickListener.onRepliesToggle(false, holder.adapterPosition, item)
                }
            }
        }
        // 评论点击
        holder.itemView.setOnClickListener {
            onItemClickListener.onCommentClick(holder.adapterPosition, item)
        }
        // 评论长点击
        if (item.user?.id == LoginAccountPrefs.getUser()?.id) {
            // Only comments whose user id matches the logged-in account get a long-press handler;
            // returning true consumes the press so the ordinary click does not also fire.
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick (v: View): Boolean {
                    onItemClickListener.onCommentLongClick(holder.adapterPosition, item)
                    return true
                }
            })
        } else {
            // 复用的视图不保留他人评论的长按
            holder.itemView.setOnLongClickListener(null)
        }
    }

    /**
     * Prepends, so every existing row moves down one position; notifyItemInserted(0) announces
     * just that one insertion.
     */
    fun addComment(commentItem: CommentItem) {
        comments.add(0, commentItem)
        notifyItemInserted(0)
    }

    /**
     * Appends after the current rows: with 20 rows and 10 new ones, the notified range starts at
     * 20 with count 10, so size must be read before addAll.
     */
    fun addComments(list: List<CommentItem>) {
        val size: Int = comments.size
        comments.addAll(list)
        notifyItemRangeInserted(size, list.size)
    }

    fun getComment(position: Int): CommentItem = comments[position]

    /**
     * Removes by adapter position and rebinds the whole list; an out-of-range position throws from
     * ArrayList.removeAt.
     */
    fun removeComment(position: Int) {
        comments.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Changes no data: mutate the item from getComment first, then call this so onBindViewHolder
     * redraws it, reply list included.
     */
    fun refreshComment(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * commentPosition and position come from holder.adapterPosition at event time; replyPosition
     * is the reply's index within that comment's nested list.
     */
    interface OnCommentActionListener {
        fun onCommentClick(position: Int, commentItem: CommentItem)
        fun onCommentLongClick(position: Int, commentItem: CommentItem)
        fun onReplyClick(commentPosition: Int, commentItem: CommentItem, replyPosition: Int, replyItem: ReplyItem)
        fun onReplyLongClick(commentPosition: Int, commentItem: CommentItem, replyPosition: Int, replyItem: ReplyItem)
        fun onRepliesToggle(toggle: Boolean, position: Int, commentItem: CommentItem)
        fun onUserClick (user: User)
    }

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImage: CircleImageView = itemView.findViewById(R.id.avatar)
        val nameText: TextView = itemView.findViewById(R.id.name)
        val authorText: TextView = itemView.findViewById(R.id.author_text)
        val commentText: TextView = itemView.findViewById(R.id.comment)
        val timeText: TextView = itemView.findViewById(R.id.time)
        val replyLayout: LinearLayout = itemView.findViewById(R.id.reply_layout)
        val replyRecyclerView: RecyclerView = itemView.findViewById(R.id.reply_recycler_view)
        val loadMoreText: TextView = itemView.findViewById(R.id.load_more_text)
        val loadMoreLayout: LinearLayout = itemView.findViewById(R.id.load_more_layout)
    }
}
