/*
 * Shows a moment's comment thread as a list of comments and their replies, with actions to post,
 * reply, expand replies and delete, all backed by MomentViewModel. onViewCreated picks the POST or
 * FEELING payload of the moment, builds the CommentAdapter and starts loading comments. Callbacks
 * in commentListener record the target rows in selectedCommentPosition and selectedReplyPosition,
 * then call the view model. The observers registered in getViewModel apply each result later at
 * those recorded rows. Each post, reply or delete result also adjusts the moment's own
 * commentCount and its label, and posts a MomentUpdateEvent carrying the moment and source on the
 * default EventBus.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.MomentUpdateEvent
import app.checkin.list.CommentAdapter
import app.util.NavigationRouter
import app.viewmodel.MomentViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CommentItem
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.ReplyItem
import com.fenlatro.simul.model.User
import androidx.appcompat.app.AlertDialog
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus

class CommentDialogFragment : BaseViewFragment() {

    private lateinit var momentViewModel: MomentViewModel
    private lateinit var momentCommentAdapter: CommentAdapter

    /**
     * Read from the arguments in onCreate; when it is null, onViewCreated sets up no list or
     * buttons.
     */
    private var moment: Moment? = null
    /**
     * Not used here except to be forwarded unchanged in every MomentUpdateEvent this fragment
     * posts.
     */
    private var source: String? = null
    /**
     * Set in onViewCreated together with momentType; deleteComment unwraps both with !!, so
     * comment deletion needs onViewCreated to have reached the POST or FEELING branch.
     */
    private var momentId: String? = null
    private var momentType: String? = null
    /**
     * Adapter index of the comment that a pending request targets, with -1 meaning none. Callbacks
     * write it before calling the view model, because results come back later through observers
     * that only know this index. Only the deleteResult observer resets it.
     */
    private var selectedCommentPosition: Int = -1
    /**
     * Index within the selected comment's replies; only the deleteReplyResult observer reads it.
     */
    private var selectedReplyPosition: Int = -1

    /**
     * Obtains MomentViewModel and subscribes every result stream with this fragment as lifecycle
     * owner. The observers use momentCommentAdapter and requireView, so they depend on
     * onViewCreated having assigned the adapter. In turn, onViewCreated uses momentViewModel,
     * which only this method assigns.
     */
    override fun getViewModel(): EventViewModel {
            momentViewModel = getViewModel(MomentViewModel::class.java)
            // Hands each loaded list of comments to the adapter through addComments.
            momentViewModel.comments.observe(this, Observer<List<CommentItem>> { comments ->
                momentCommentAdapter.addComments(comments)
            })

            // Sets the count label from the stats reported by the view model, not from the
            // moment's local counter.
            momentViewModel.stats.observe(this, Observer { stats ->
                requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + stats.commentCount + "条"
            })

            // A newly posted comment: it is added to the adapter and the list scrolls to position
            // 0. The moment's local count then goes up by one, for example 5 to 6, and the label
            // is rebuilt from it.
            momentViewModel.commentLiveData.observe(this, Observer<CommentItem> { comment ->
                momentCommentAdapter.addComment(comment)
                requireView().findViewById<RecyclerView>(R.id.recycler_view).smoothScrollToPosition(0)
                // Only the FEELING and POST types update the count; any other type gets the
                // adapter change alone. If st is null the label stays as it is, but the event is
                // still posted.
                when (moment!!.type) {
                    "FEELING" -> {
                        val st = moment!!.feeling?.st
                        st?.let {
                            st.commentCount += 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        // 发送事件
                        EventBus.getDefault().post(
                            MomentUpdateEvent(
                                3,
                                moment!!,
                                source
                            )
                        )
                    }
                    "POST" -> {
                        val st = moment!!.post?.st
                        st?.let {
                            st.commentCount += 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        EventBus.getDefault().post(MomentUpdateEvent(3, moment!!, source))
                    }
                }
            })

            // Acts only when a comment position was recorded by the delete confirmation.
            momentViewModel.deleteResult.observe(this, Observer {
                if (selectedCommentPosition != -1) {
                    Logger.d("删除成功操作位置:" + selectedCommentPosition)
                    momentCommentAdapter.removeComment(selectedCommentPosition)
                    // Reset right after removal, so another emission without a new confirmation
                    // removes nothing.
                    selectedCommentPosition = -1
                    // Decrements the moment count. The FEELING branch posts event code 3 and the
                    // POST branch posts code 4.
                    when (moment!!.type) {
                        "FEELING" -> {
                            val st = moment!!.feeling?.st
                            st?.let {
                                st.commentCount -= 1
                                requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                            }
                            // 发送事件
                            EventBus.getDefault().post(
                                    MomentUpdateEvent(
                                        3,
                                        moment!!,
                                        source
                                    )
                                )
                        }
                        "POST" -> {
                            val st = moment!!.post?.st
                            st?.let {
                                st.commentCount -= 1
                                requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                            }
                            EventBus.getDefault().post(
                                    MomentUpdateEvent(
                                        4,
                                        moment!!,
                                        source
                                    )
                                )
                        }
                    }
                }

            })

            // A posted reply goes to the comment at selectedCommentPosition. A null or empty
            // replies list is replaced with a new ArrayList, the reply is inserted at index 0, and
            // the comment's replyCount goes up by one.
            momentViewModel.replyLiveData.observe(this, Observer<ReplyItem> { reply ->
                Logger.d("回复成功操作位置:" + selectedCommentPosition)
                val comment = momentCommentAdapter.getComment(selectedCommentPosition)
                Logger.d(comment)
                if (comment.replies.isNullOrEmpty()) {
                    comment.replies = ArrayList()
                }
                // The comment must carry stats here, because st is unwrapped with !!.
                comment.st!!.replyCount += 1
                comment.replies!!.add(0, reply)
                momentCommentAdapter.refreshComment(selectedCommentPosition)
                // A reply also raises the moment's total commentCount by one, the same way a
                // top-level comment does.
                when (moment!!.type) {
                    "FEELING" -> {
                        val st = moment!!.feeling?.st
                        st?.let {
                            st.commentCount += 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        // 发送事件
                        EventBus.getDefault().post(
                                MomentUpdateEvent(
                                    3,
                                    moment!!,
                                    source
                                )
                            )
                    }
                    "POST" -> {
                        val st = moment!!.post?.st
                        st?.let {
                            st.commentCount += 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        EventBus.getDefault().post(
                                MomentUpdateEvent(
                                    3,
                                    moment!!,
                                    source
                                )
                            )
                    }
                }
            })

            // Appends a loaded page of replies to the comment recorded by onRepliesToggle. If that
            // comment has no replies list, the safe call skips the append, but the row is still
            // refreshed.
            momentViewModel.replies.observe(this, Observer<List<ReplyItem>> { replies ->
                momentCommentAdapter.getComment(selectedCommentPosition).replies?.addAll(replies)
                momentCommentAdapter.refreshComment(selectedCommentPosition)
            })

            // Removes the reply at selectedReplyPosition from the selected comment and lowers both
            // counters. For example, a replyCount of 3 becomes 2, and the moment's commentCount of
            // 10 becomes 9.
            momentViewModel.deleteReplyResult.observe(this, Observer<Msg> {
                val comment = momentCommentAdapter.getComment(selectedCommentPosition)
                comment.replies?.removeAt(selectedReplyPosition)
                comment.st!!.replyCount -= 1
                momentCommentAdapter.refreshComment(selectedCommentPosition)
                when (moment!!.type) {
                    "FEELING" -> {
                        val st = moment!!.feeling?.st
                        st?.let {
                            st.commentCount -= 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        // 发送事件
                        EventBus.getDefault().post(
                                MomentUpdateEvent(
                                    3,
                                    moment!!,
                                    source
                                )
                            )
                    }
                    "POST" -> {
                        val st = moment!!.post?.st
                        st?.let {
                            st.commentCount -= 1
                            requireView().findViewById<TextView>(R.id.comment_count_text).text = "评论" + st.commentCount + "条"
                        }
                        EventBus.getDefault().post(
                                MomentUpdateEvent(
                                    4,
                                    moment!!,
                                    source
                                )
                            )
                    }
                }

            })

            // Errors from any request are shown as a toast by MomentErrorObserver.
            momentViewModel.errors.observe(this, MomentErrorObserver)

            return momentViewModel
        }

    /**
     * Receives row actions from CommentAdapter. Every action that leads to a request stores its
     * row indexes first, because the observers above look those rows up again when the result
     * arrives.
     */
    private val commentListener = object : CommentAdapter.OnCommentActionListener {
        override fun onUserClick(user: User) {
            NavigationRouter.openProfile(activity, user.type.toString(), user.id, user.entityId)
            dismiss()
        }

        // Collapsing replaces the list with a subList view of its first four replies. Expanding
        // records the row and asks for more replies, using the createTime of the last loaded reply
        // as the cursor. The replies observer then appends that page.
        override fun onRepliesToggle(collapse: Boolean, position: Int, commentItem: CommentItem) {
            if (collapse) {
                val comment = momentCommentAdapter.getComment(position)
                comment.replies = comment.replies!!.subList(0, 4)
                momentCommentAdapter.refreshComment(position)
            } else {
                selectedCommentPosition = position
                momentViewModel.loadReplies(
                    true,
                    commentItem.comment!!.id!!,
                    commentItem.replies!!.last().reply!!.createTime
                )
            }

        }

        // Asks for confirmation before deleting a comment. The row index is stored only in the
        // positive handler, so cancelling leaves selectedCommentPosition untouched.
        override fun onCommentLongClick(position: Int, commentItem: CommentItem) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle("删除这条评论?")
            builder.setPositiveButton(
                "确定"
            ) { di, which ->
                selectedCommentPosition = position
                Logger.d("删除操作位置:" + selectedCommentPosition)
                momentViewModel.deleteComment(commentItem.comment!!.id!!, momentId!!, momentType!!)
            }
            builder.setNegativeButton("取消", CancelCommentDeleteListener)
            builder.create().show()
        }

        // Opens the reply composer addressed to the reply's author and passes that reply's id as
        // the fourth argument of addReply. selectedReplyPosition is stored here, but the reply
        // observer uses only the comment index.
        override fun onReplyLongClick(
            commentPosition: Int,
            commentItem: CommentItem,
            replyPosition: Int,
            replyItem: ReplyItem
        ) {
            selectedCommentPosition = commentPosition
            selectedReplyPosition = replyPosition
            Logger.d("评论位置：" + selectedCommentPosition + "  ----  回复位置：" + selectedReplyPosition)
            CommentDialog("回复 @" + replyItem.user?.nickname + ":",
                object : CommentDialog.OnCommentSubmitListener {
                    override fun onCommentSubmitted(content: String) {
                        momentViewModel.addReply(
                            commentItem.comment!!.id!!,
                            commentItem.comment!!.contentId!!,
                            content,
                            replyItem.reply!!.id
                        )
                    }
                }).show(childFragmentManager, "comment")
        }

        // Opens the composer for a reply directly to the comment, so no reply id is passed.
        override fun onCommentClick(position: Int, commentItem: CommentItem) {
            selectedCommentPosition = position
            CommentDialog("回复 @" + commentItem.user?.nickname + ":",
                object : CommentDialog.OnCommentSubmitListener {
                    override fun onCommentSubmitted(content: String) {
                        momentViewModel.addReply(
                            commentItem.comment!!.id!!,
                            commentItem.comment!!.contentId!!,
                            content,
                            null
                        )
                    }
                }).show(childFragmentManager, "comment")
        }

        // Asks for confirmation before deleting a reply. Both indexes are stored only on confirm,
        // for the deleteReplyResult observer.
        override fun onReplyClick(
            commentPosition: Int,
            commentItem: CommentItem,
            replyPosition: Int,
            replyItem: ReplyItem
        ) {
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle("删除这条回复?")
            builder.setPositiveButton(
                "确定"
            ) { di, which ->
                selectedCommentPosition = commentPosition
                selectedReplyPosition = replyPosition
                Logger.d("删除操作位置:" + selectedReplyPosition)
                momentViewModel.deleteReply(commentItem.comment!!.id!!, replyItem.reply!!.id!!)
            }
            builder.setNegativeButton("取消", CancelReplyDeleteListener)
            builder.create().show()
        }
    }


    /**
     * Restores moment and source from the arguments built by newInstance; when there are no
     * arguments, both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            moment = args.getParcelable("moment")
            args.getInt("position")
            source = args.getString("source")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_comment, container, false)
    }

    /**
     * The POST and FEELING branches do the same work on their own payloads: set momentId, attach a
     * CommentAdapter given the moment author's user id, load the first page of comments, and wire
     * up the composer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        moment?.let {
            momentType = moment!!.type
            when (it.type) {
                "POST" -> {
                    // A missing payload returns from onViewCreated early, leaving
                    // momentCommentAdapter unassigned.
                    val postPreview = it.post ?: return
                    val post = postPreview.post!!
                    momentId = post.id!!
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                        LinearLayoutManager(getContext2())
                    momentCommentAdapter = CommentAdapter(getContext2(), postPreview.user!!.id!!, commentListener)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = momentCommentAdapter
                    // The false flag is passed on the first load; onRepliesToggle passes true to
                    // loadReplies.
                    momentViewModel.loadComments(false, post.id!!, it.type!!)
                    // The comment_edit text and the send button both open the same composer and do
                    // not send anything directly.
                    requireView().findViewById<TextView>(R.id.comment_edit).setOnClickListener {
                        CommentDialog("发表评论",
                            object : CommentDialog.OnCommentSubmitListener {
                                override fun onCommentSubmitted(content: String) {
                                    // For POST the activity id may be null, whereas the FEELING
                                    // branch unwraps it with !!.
                                    momentViewModel.addComment(
                                        postPreview.activity?.id,
                                        post.id!!,
                                        moment!!.type!!,
                                        content
                                    )
                                }
                            }).show(childFragmentManager, "comment")
                    }
                    requireView().findViewById<Button>(R.id.send_button).setOnClickListener {
                        CommentDialog("发表评论",
                            object : CommentDialog.OnCommentSubmitListener {
                                override fun onCommentSubmitted(content: String) {
                                    momentViewModel.addComment(
                                        postPreview.activity?.id,
                                        post.id!!,
                                        moment!!.type!!,
                                        content
                                    )
                                }
                            }).show(childFragmentManager, "comment")
                    }
                }
                "FEELING" -> {
                    // Same setup as POST, with the feeling payload supplying the ids.
                    val feelingPreview = it.feeling ?: return
                    val feeling = feelingPreview.feeling!!
                    momentId = feeling.id!!
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                        LinearLayoutManager(getContext2())
                    momentCommentAdapter = CommentAdapter(getContext2(), feelingPreview.user!!.id!!, commentListener)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = momentCommentAdapter
                    momentViewModel.loadComments(false, feeling.id!!, it.type!!)
                    requireView().findViewById<TextView>(R.id.comment_edit).setOnClickListener {
                        CommentDialog("发表评论",
                            object : CommentDialog.OnCommentSubmitListener {
                                override fun onCommentSubmitted(content: String) {
                                    momentViewModel.addComment(
                                        feelingPreview.activity!!.id!!,
                                        feelingPreview.feeling!!.id!!,
                                        moment!!.type!!,
                                        content
                                    )
                                }
                            }).show(childFragmentManager, "comment")
                    }
                    requireView().findViewById<Button>(R.id.send_button).setOnClickListener {
                        CommentDialog("发表评论",
                            object : CommentDialog.OnCommentSubmitListener {
                                override fun onCommentSubmitted(content: String) {
                                    momentViewModel.addComment(
                                        feelingPreview.activity!!.id!!,
                                        feelingPreview.feeling!!.id!!,
                                        moment!!.type!!,
                                        content
                                    )
                                }
                            }).show(childFragmentManager, "comment")
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Builds the fragment with its moment, position and source packed into the arguments
         * Bundle, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(moment: Moment, position: Int, source: String?): CommentDialogFragment {
            val fragment = CommentDialogFragment()
            val args = Bundle()
            args.putParcelable("moment", moment)
            args.putInt("position", position)
            args.putString("source", source)
            fragment.arguments = args
            return fragment
        }
    }
}
