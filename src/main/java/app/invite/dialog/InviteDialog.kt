/*
 * Shows an invitation in a dialog window: the invited user's avatar, nickname and invite word, the
 * logged-in user's avatar, and, when the activity has hosts, the first host's avatar and name.
 * newInstance packs the user, invite and activity detail as parcelable arguments, onCreate reads
 * them back, and onViewCreated fills the views through the findChildView cache. The two buttons
 * either open a group conversation at once or ask GroupViewModel to load data first. The observers
 * registered in getViewModelList then open the chat and dismiss the dialog. Errors from the view
 * model become toasts.
 */
package app.invite.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Group
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Invite
import com.fenlatro.simul.model.PrivateInfo
import com.fenlatro.simul.model.User
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.chat.ChatActivity
import de.hdodenhof.circleimageview.CircleImageView
import app.util.buildThumbnailUrl
import app.util.dp
import app.util.showToast
import app.base.BaseSupportFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.viewmodel.GroupViewModel
import app.util.log.Logger
import app.util.ImageLoader
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

public class InviteDialog : BaseSupportFragment() {

    /**
     * Gets the GroupViewModel, registers its observers with this fragment as lifecycle owner, and
     * returns a list holding only that view model. chatViewModel is assigned here, so the click
     * handlers set up in onViewCreated depend on this method having run first.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        var viewModelList: ArrayList<EventViewModel> = ArrayList()
        chatViewModel = this.getViewModel(GroupViewModel::class.java)
        viewModelList.add(chatViewModel)
        chatViewModel.privateInfo.observe(
                this,
                Observer<PrivateInfo> { info ->
                  startActivity(
                          Intent(getContext2(), ChatActivity::class.java).putExtra("user_id", info.user?.id)
                  )
                  dismiss()
                })
        chatViewModel.groupInfo.observe(
                this,
                Observer { groupInfo: GroupInfo ->
                  var groups: ArrayList<GroupInfo> = ArrayList<GroupInfo>()
                  groups.add(groupInfo)
                  // Replaces any existing group list with a single-element list so that
                  // startGroupConversation can read index 0; a null activityDetail throws here.
                  activityDetail!!.groups = groups
                  startGroupConversation(activityDetail?.groups?.get(0)?.group)
                  dismiss()
                })
        // One shared ErrorToaster object serves every instance of this dialog.
        chatViewModel.error.observe(this, ErrorToaster)
        return viewModelList
    }

    /**
     * lateinit, so reading it before getViewModelList assigns it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var chatViewModel: GroupViewModel

    protected var user: User? = null

    protected var invite: Invite? = null

    protected var activityDetail: ActivityDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // With no arguments bundle all three fields stay null, and onViewCreated falls back to
            // default icons and hides the host row.
            user = it.getParcelable(ARG_USER)
            invite = it.getParcelable(ARG_INVITE)
            activityDetail = it.getParcelable(ARG_ACTIVITY_DETAIL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)
        // The dialog and its window are required here; if either is null, the !! throws.
        val window = dialog?.window!!
        val parent = window.findViewById<View>(android.R.id.content) as ViewGroup
        // The content view is passed only so the layout params resolve; attachToRoot is false, so
        // the returned view is left unattached for the framework to add.
        val rootView = inflater.inflate(R.layout.dialog_invite, parent, false)
        // Clears the default window background so only the inflated layout is drawn, then fixes
        // the window size using the dp helper.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(dp(325), dp(300))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isNullOrBlank is also true when user itself is null, so a missing user gets the default
        // icon.
        if (user?.avatarUrl.isNullOrBlank()) {
            val avatarImageView = findChildView<CircleImageView>(R.id.avatar_image)
            avatarImageView!!.setImageResource(R.drawable.default_icon)
        } else {
            // Builds a size string such as "120x120" if dp(40) returns 120, and passes it as both
            // thumbnail arguments.
            val widthHeightParam = dp(40).toString() + "x" + dp(40)
            val requestBuilder = ImageLoader.getInstance().load(
                    user?.avatarUrl()!!.buildThumbnailUrl(widthHeightParam, widthHeightParam)
            )
            requestBuilder.placeholder(R.drawable.default_icon)
            requestBuilder.error(R.drawable.default_icon)
            requestBuilder.into(findChildView(R.id.avatar_image))
        }
        val nicknameText = findChildView<TextView>(R.id.nickname_text)
        nicknameText!!.setText(user?.nickname)
        val inviteWordText = findChildView<TextView>(R.id.invite_word_text)
        inviteWordText!!.setText("“" + invite?.inviteWord + "”")
        val loginUser = LoginAccountPrefs.getUser()
        // When the logged-in user has no avatar, the host avatar is also set to the default here;
        // the host branch below may replace it.
        if (loginUser?.avatarUrl.isNullOrBlank()) {
            val avatarImageView = findChildView<CircleImageView>(R.id.inviter_avatar_image)
            avatarImageView!!.setImageResource(R.drawable.default_icon)
            val hostAvatarImageView = findChildView<CircleImageView>(R.id.host_avatar_image)
            hostAvatarImageView!!.setImageResource(R.drawable.default_icon)
        } else {
            // Same thumbnail pattern at 20 dp, loaded into the inviter avatar only.
            val widthHeightParam = dp(20).toString() + "x" + dp(20)
            val requestBuilder = ImageLoader.getInstance().load(
                    loginUser?.avatarUrl()!!.buildThumbnailUrl(widthHeightParam, widthHeightParam)
            )
            requestBuilder.placeholder(R.drawable.default_icon)
            requestBuilder.error(R.drawable.default_icon)
            requestBuilder.into(findChildView(R.id.inviter_avatar_image))
        }
        if (activityDetail?.hostUsers.isNullOrEmpty()) {
            val hostLayout = findChildView<LinearLayout>(R.id.host_layout)
            hostLayout!!.visibility = View.GONE
        } else {
            val hostLayout = findChildView<LinearLayout>(R.id.host_layout)
            hostLayout!!.visibility = View.VISIBLE
            // Only the first host user is shown, even when several exist.
            val hostUser = activityDetail?.hostUsers?.get(0)
            if (hostUser?.avatarUrl.isNullOrBlank()) {
                val avatarImageView = findChildView<CircleImageView>(R.id.host_avatar_image)
                avatarImageView!!.setImageResource(R.drawable.default_icon)
            } else {
                val widthHeightParam = dp(24).toString() + "x" + dp(24)
                val requestBuilder = ImageLoader.getInstance().load(
                        hostUser?.avatarUrl()!!.buildThumbnailUrl(widthHeightParam, widthHeightParam)
                )
                requestBuilder.placeholder(R.drawable.default_icon)
                requestBuilder.error(R.drawable.default_icon)
                requestBuilder.into(findChildView(R.id.host_avatar_image))
            }
            val hostNameText = findChildView<TextView>(R.id.host_name_text)
            hostNameText!!.setText("主办 @" + hostUser?.nickname + " 邀你进入活动群聊")
        }
        val chatTextButton = findChildView<Button>(R.id.chat_text)
        chatTextButton!!.setOnClickListener(View.OnClickListener {
            // Chatting is blocked while the account is signed in on another client
            if (SimulDataPrefs.getBoolean("other_login", false)) {
                showToast("该账号已在其他客户端登录，暂不能聊天")
            } else {
                // Without a cached group, the activity id is sent to loadActivityGroup and the
                // groupInfo observer finishes the job; a null activity or id throws on !!.
                if (activityDetail?.groups.isNullOrEmpty()) {
                    val activity = activityDetail?.activity
                    var activityId = activity?.id
                    chatViewModel.loadActivityGroup(activityId!!)
                } else {
                    startGroupConversation(activityDetail?.groups?.get(0)?.group)
                }
            }
        })
        val knownTextButton = findChildView<Button>(R.id.known_text)
        knownTextButton!!.setOnClickListener(View.OnClickListener {
            // Uses the same "other_login" flag and message as the chat button.
            if (SimulDataPrefs.getBoolean("other_login", false)) {
                showToast("该账号已在其他客户端登录，暂不能聊天")
            } else {
                // Requests up to 20 recent private messages with the invited user; only whether
                // the list is empty matters below.
                RongIMClient.getInstance()
                        .getHistoryMessages(
                                Conversation.ConversationType.PRIVATE,
                                user?.id, -1, 20,
                                object : RongIMClient.ResultCallback<List<Message>> {
                                  override fun onSuccess(messages: List<Message>) {
                                    // No history leads to loadGroupStatus; any history leads to
                                    // loadPrivateInfo, whose result reaches the privateInfo
                                    // observer, which opens ChatActivity and dismisses the dialog.
                                    if (messages.isEmpty()) {
                                      Logger.log("没有历史消息")
                                      chatViewModel.loadGroupStatus(user?.id!!)
                                    } else {
                                      Logger.log("有" + messages.size.toString() + " 条历史消息")
                                      chatViewModel.loadPrivateInfo(user?.id!!)
                                    }
                                  }

                                  // On failure the error code is only logged, and the dialog stays
                                  // open.
                                  override fun onError(errorCode: RongIMClient.ErrorCode) {
                                    Logger.log(errorCode.value.toString() + "---" + errorCode.message)
                                  }
                                })
            }
        })
        val closeImageView = findChildView<ImageView>(R.id.close_image)
        closeImageView!!.setOnClickListener(View.OnClickListener {
            dismiss()
        })
    }

    /**
     * Stores the group on the logged-in user through RcUserExtraSet before opening the RongIM
     * group conversation, and passes the group id in the extras bundle; a null group throws on !!.
     */
    private fun startGroupConversation(group: Group?) {
        var userInfo = LoginAccountPrefs.getUser()
        RcUserExtraSet.setGroupInfo(userInfo, group!!)
        val bundle = Bundle()
        bundle.putString("group_id", group.id)
        RongIM.getInstance()
                .startConversation(activity, Conversation.ConversationType.GROUP, group.id, group.name, bundle)
    }

    /**
     * A null ApiException pushed to this observer throws on !!; otherwise its message is shown as
     * a toast.
     */
    private object ErrorToaster : Observer<ApiException?> {
        override fun onChanged(t: ApiException?) {
            showToast(t!!.message.toString())
        }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Drops cached child views when the view hierarchy goes away, so a recreated view never gets
     * references to the old views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Created lazily on the first findChildView call and emptied, not nulled, by clearViewCache.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Looks up a child view of the root view, caching it by id
    fun <T : View?> findChildView(id: Int): T? {
        val childView: T?
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        // A missing id and a cached null look the same, so ids whose lookup found nothing are
        // looked up again on every call.
        if (viewCache!!.get(id) == null) {
            // Returns null before the fragment has a view, and caches nothing in that case.
            val rootView: View? = view ?: return null
            childView = (rootView!!.findViewById(id) as T?)
            viewCache!!.put(id, childView)
        } else {
            childView = viewCache!![id] as T?
        }
        return childView
    }

    companion object {

        private val ARG_USER = "user"
        private val ARG_INVITE = "invite"
        private val ARG_ACTIVITY_DETAIL = "activity_detail"

        /**
         * The argument keys match those read in onCreate; all three objects must be Parcelable to
         * go into the bundle.
         */
        fun newInstance(user: User, activityDetail: ActivityDetail, invite: Invite): InviteDialog {
            return InviteDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_USER, user)
                    putParcelable(ARG_INVITE, invite)
                    putParcelable(ARG_ACTIVITY_DETAIL, activityDetail)
                }
            }
        }
    }
}
