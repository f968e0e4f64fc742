/*
 * Shows the chat conversation list as a picker: tapping a private or group conversation sends one
 * shared item into it and closes the host screen on success. The item to share arrives as
 * Parcelable arguments from newInstance. It is restored into three nullable fields in onCreate and
 * read at click time by a listener registered in onActivityCreated. The click handler copies the
 * preview's nested data into the IM message models, attaches the sender's user info (with group
 * data from stored JSON for groups), and hands the message to RongIM for sending.
 */
package app.chat.conversation

import android.content.Context
import android.os.Bundle
import android.view.View
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.ToastUtils
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.PostPreview
import com.fenlatro.simul.rc.model.Activity
import com.fenlatro.simul.rc.message.ActivityMessage
import com.fenlatro.simul.rc.model.Feeling
import com.fenlatro.simul.rc.message.FeelingMessage
import com.fenlatro.simul.rc.model.Post
import com.fenlatro.simul.rc.message.PostMessage
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.rc.model.Share
import com.fenlatro.simul.rc.model.User
import com.fenlatro.simul.rc.model.Venue
import app.util.log.Logger2
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imkit.model.UIConversation
import io.rong.imkit.widget.adapter.ConversationListAdapter
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

/**
 * Rows come from the base conversation list; this subclass changes only the adapter and what a row
 * tap does.
 */
class ConversationShareFragment : ConversationListFragment() {

    /**
     * Payloads to share. When several are set, the click handler uses only the first non-null one,
     * in the order feeling, post, activity detail. If all are null, a tap sends nothing.
     */
    private var feelingPreview: FeelingPreview? = null
    private var postPreview: PostPreview? = null
    private var activityDetail: ActivityDetail? = null


    /**
     * Registers the behavior listener through a call on the RongIM class itself, after super has
     * set up the base list. The listener reads the fields filled in onCreate, which runs earlier
     * in the fragment lifecycle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        RongIM.setConversationListBehaviorListener(object : RongIM.ConversationListBehaviorListener {
            // Returning false for portrait clicks and long clicks leaves them to the SDK's own
            // handling; only a plain row tap is intercepted.
            override fun onConversationPortraitClick(context: Context, conversationType: Conversation.ConversationType, targetId: String): Boolean {
                return false
            }

            override fun onConversationPortraitLongClick(context: Context, conversationType: Conversation.ConversationType, targetId: String): Boolean {
                return false
            }

            override fun onConversationClick(context: Context, view: View, conversation: UIConversation): Boolean {
                // Fetched once for all branches. The non-null assertions below require a logged-in
                // user whenever a private message is built or stored group info is found.
                val user = LoginAccountPrefs.getUser()
                var msg: Message? = null
                if (feelingPreview != null) {
                    val feelingMsg = FeelingMessage.obtain()
                    // Preview image: the first media thumbnail for IMAGE or VIDEO, otherwise the
                    // linked activity's cover. Duration: the first media duration as Float for
                    // AUDIO, else 0f. For example, an AUDIO feeling with duration 12 gives the
                    // activity cover and 12.0f.
                    val feelingInfo = Feeling(feelingPreview!!.feeling?.id, feelingPreview!!.feeling?.content,
                            (if (feelingPreview!!.feeling?.type == "IMAGE" || feelingPreview!!.feeling?.type == "VIDEO") feelingPreview!!.feeling?.media?.get(0)?.thumbnailUrl else (feelingPreview!!.activity?.coverUrl)),
                            (if (feelingPreview!!.feeling?.type == "AUDIO") (feelingPreview!!.feeling?.media?.get(0)?.duration?.toFloat() ?: 0f) else (0f)),
                            feelingPreview!!.feeling?.emotion, feelingPreview!!.feeling?.type)
                    // Author and linked activity are copied field by field from the preview into
                    // the message-side User and Activity models. A missing nested object yields
                    // null fields rather than a skipped share.
                    val userInfo = User(feelingPreview!!.user?.id, feelingPreview!!.user?.entityId, feelingPreview!!.user?.nickname,
                            feelingPreview!!.user?.avatarUrl, feelingPreview!!.user?.vipLevel,
                            feelingPreview!!.user?.vipTitle, feelingPreview!!.user?.type, feelingPreview!!.user?.sex)
                    val activity = Activity(feelingPreview!!.activity?.id, feelingPreview!!.activity?.name,
                            feelingPreview!!.activity?.coverUrl, feelingPreview!!.activity?.tags,
                            feelingPreview!!.activity?.simulCoupon, feelingPreview!!.activity?.beginTime,
                            feelingPreview!!.activity?.endTime)
                    // The feeling goes in the first Share slot with the post slot null; the post
                    // branch mirrors this with the two slots swapped.
                    feelingMsg.share = Share(feelingInfo, null, userInfo, activity)

                    // Only PRIVATE and GROUP produce a message. Any other conversation type leaves
                    // msg null, so the tap is consumed without sending.
                    when (conversation.conversationType) {
                        Conversation.ConversationType.PRIVATE -> {
                            feelingMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!)
                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.PRIVATE, feelingMsg)
                        }

                        Conversation.ConversationType.GROUP -> {
                            // Group data is looked up as a JSON string keyed by the group's target
                            // id. If that string is blank, the message is still sent, just without
                            // sender userInfo.
                            val groupInfoJson: String = SimulDataPrefs.getString(conversation.conversationTargetId)
                            if (groupInfoJson.isNotBlank()) {
                                val info: GroupInfo = JSON.parseObject(groupInfoJson, GroupInfo::class.java)
                                feelingMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!, info.group)
                            }

                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.GROUP, feelingMsg)
                        }
                        else -> {}
                    }
                } else if (postPreview != null) {
                    val postMsg = PostMessage.obtain()
                    // Same mapping as the feeling branch, except that posts other than image or
                    // video get a null thumbnail instead of the activity cover.
                    val postInfo = Post(postPreview!!.post?.id, postPreview!!.post?.content,
                            (if (postPreview!!.post?.type == "IMAGE" || postPreview!!.post?.type == "VIDEO") postPreview!!.post?.media?.get(0)?.thumbnailUrl else null),
                            (if (postPreview!!.post?.type == "AUDIO") (postPreview!!.post?.media?.get(0)?.duration?.toFloat() ?: 0f) else (0f)),
                            postPreview!!.post?.emotion, postPreview!!.post?.type)
                    val userInfo = User(postPreview!!.user?.id, postPreview!!.user?.entityId, postPreview!!.user?.nickname,
                            postPreview!!.user?.avatarUrl, postPreview!!.user?.vipLevel,
                            postPreview!!.user?.vipTitle, postPreview!!.user?.type, postPreview!!.user?.sex)
                    val activity = Activity(postPreview!!.activity?.id, postPreview!!.activity?.name,
                            postPreview!!.activity?.coverUrl, postPreview!!.activity?.tags,
                            postPreview!!.activity?.simulCoupon, postPreview!!.activity?.beginTime,
                            postPreview!!.activity?.endTime)
                    postMsg.share = Share(null, postInfo, userInfo, activity)

                    when (conversation.conversationType) {
                        Conversation.ConversationType.PRIVATE -> {
                            postMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!)
                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.PRIVATE, postMsg)
                        }

                        Conversation.ConversationType.GROUP -> {
                            val groupInfoJson: String = SimulDataPrefs.getString(conversation.conversationTargetId)
                            if (groupInfoJson.isNotBlank()) {
                                val info: GroupInfo = JSON.parseObject(groupInfoJson, GroupInfo::class.java)
                                postMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!, info.group)
                            }

                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.GROUP, postMsg)
                        }
                        else -> {}
                    }
                } else if (activityDetail != null) {
                    // Activity shares carry no author. The Share uses the five-argument form, with
                    // feeling, post and user null, plus a Venue copied from the detail.
                    val activityMsg = ActivityMessage.obtain()
                    val activityInfo = Activity(activityDetail!!.activity?.id, activityDetail!!.activity?.name,
                            activityDetail!!.activity?.coverUrl, activityDetail!!.activity?.tags,
                            activityDetail!!.activity?.simulCoupon, activityDetail!!.activity?.beginTime,
                            activityDetail!!.activity?.endTime)
                    val venue = Venue(activityDetail!!.venue?.id, activityDetail!!.venue?.logo, activityDetail!!.venue?.name,
                            activityDetail!!.venue?.city, activityDetail!!.venue?.address,
                            activityDetail!!.venue?.latitude, activityDetail!!.venue?.longitude)
                    activityMsg.share = Share(null, null, null, activityInfo, venue)

                    when (conversation.conversationType) {
                        Conversation.ConversationType.PRIVATE -> {
                            activityMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!)
                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.PRIVATE, activityMsg)
                        }

                        Conversation.ConversationType.GROUP -> {
                            val groupInfoJson: String = SimulDataPrefs.getString(conversation.conversationTargetId)
                            if (groupInfoJson.isNotBlank()) {
                                val info: GroupInfo = JSON.parseObject(groupInfoJson, GroupInfo::class.java)
                                activityMsg.userInfo = RcUserExtraSet.buildUserInfo(user!!, info.group)
                            }

                            msg = Message.obtain(conversation.conversationTargetId, Conversation.ConversationType.GROUP, activityMsg)
                        }
                        else -> {}
                    }
                }

                // Returns true here and after sending, so once a row is tapped it is marked
                // handled whether or not a message was built.
                if (msg == null) return true
                // The two text arguments are fixed literals. The second is picked by the same
                // precedence as the branches above, so it always matches the branch that built
                // msg.
                RongIM.getInstance().sendMessage(msg, "同感", if (feelingPreview != null) "您收到一条现场感受" else if (postPreview != null) "您收到一条动态信息" else "您收到一条活动信息", object : IRongCallback.ISendMessageCallback {
                    override fun onSuccess(message: Message) {
                        Logger2.log("onSuccess", message.content)
                        ToastUtils.showToast("发送成功")
                        // activity here is the fragment's host Activity, because the local
                        // Activity values above are scoped to their branches. Closing it ends the
                        // share flow only on success.
                        activity?.finish()
                    }

                    // Failures are only logged, so the picker stays open and the user can tap
                    // again.
                    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                        Logger2.log("onError ", errorCode.message)
                    }

                    // Runs when the message is attached before transmission; it only dumps the
                    // content and the sender's extra to the log.
                    override fun onAttached(message: Message) {
                        Logger2.log(message.objectName)
                        Logger2.dump(message.content)
                        Logger2.dump(message.content.userInfo)
                        Logger2.log(message.content.userInfo?.extra)
                    }
                })
                return true
            }

            override fun onConversationLongClick(context: Context, view: View, conversation: UIConversation): Boolean {
                return false
            }

        })
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(feelingPreview: FeelingPreview? = null, postPreview: PostPreview? = null, activityDetail: ActivityDetail? = null): ConversationShareFragment {
            val args = Bundle()
            args.putParcelable("feeling_preview", feelingPreview)
            args.putParcelable("post_preview", postPreview)
            args.putParcelable("activity_detail", activityDetail)
            return ConversationShareFragment().also { it.arguments = args }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read here so the fields are set before onActivityCreated registers the
        // listener. Keys stored with null come back null, so unused payloads stay null.
        arguments?.let {
            feelingPreview = it.getParcelable("feeling_preview")
            postPreview = it.getParcelable("post_preview")
            activityDetail = it.getParcelable("activity_detail")
        }
    }

    /**
     * Swaps in ConversationStyleAdapter as the adapter the base list uses for its rows.
     */
    override fun onResolveAdapter(context: Context): ConversationListAdapter {
        return ConversationStyleAdapter(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
