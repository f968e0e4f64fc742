/*
 * Shows a dialog for inviting one user to one activity, then either sends an invite card into the
 * RongIM private chat with that user or opens the chat directly. onViewCreated asks
 * InviteViewModel for the invited user's detail, and that result fills activityDetail, price and
 * user and runs initView to bind the card and wire the buttons. The invite and chat buttons share
 * one chain: read the private message history, call loadGroupStatus when it is empty (its lastMsg
 * result then calls loadPrivateInfo), or call loadPrivateInfo directly, and finish in the
 * privateInfo observer. There the chatRequested flag decides between opening ChatActivity and
 * sending an InviteMessage, and both paths dismiss the dialog.
 */
package app.invite.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail.adapter.SignalAdapter
import app.base.BaseSupportFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.ActivityUpdateEvent
import app.event.WantGoActivityUpdateEvent
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.DateUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ActivityViewModel
import app.viewmodel.GroupViewModel
import app.viewmodel.InviteViewModel
import app.viewmodel.ProfileViewModel
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Group
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Invite
import com.fenlatro.simul.model.Price
import com.fenlatro.simul.model.User
import com.fenlatro.simul.rc.message.InviteMessage
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.rc.model.Share
import com.fenlatro.simul.view.chat.ChatActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.rong.imkit.RongIM
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import app.util.log.Logger2
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat

class InviteDialogFragment : BaseSupportFragment() {

    /**
     * Read from the arguments in onCreate; userId is the private conversation target for every
     * history query, chat load and sent message.
     */
    private var userId: String? = null
    /**
     * getInt falls back to 0 when the key is absent, so once arguments exist this is never null.
     */
    private var userType: Int? = null

    private var activityId: String? = null

    // 从聊天页面点击聊天按钮跳转聊天页面
    private var chatRequested = false

    /**
     * The inviteDetail observer sets user, activityDetail and price together; invite is set only
     * after a successful createInvite, and the card builder reads all four through null-safe
     * calls.
     */
    private var user: User? = null
    private var activityDetail: ActivityDetail? = null
    private var invite: Invite? = null
    private var price: Price? = null

    /**
     * Assigned only inside getViewModelList, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var inviteViewModel: InviteViewModel
    private lateinit var chatViewModel: GroupViewModel
    private lateinit var userViewModel: ProfileViewModel

    companion object {
        /**
         * Stores the three values under the same keys that onCreate reads back, so the keys must
         * stay identical on both sides.
         */
        fun newInstance(userId: String, userType: Int, activityId: String): InviteDialogFragment {
            val fragment = InviteDialogFragment()
            val args = Bundle()
            args.putString("user_id", userId)
            args.putInt("user_type", userType)
            args.putString("activity_id", activityId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Registers the group with RcUserExtraSet, then opens a RongIM group conversation titled with
     * group.name and passes group.id in the extra bundle under "group_id"; a null group fails at
     * the !! before anything else runs.
     */
    fun startGroupConversation(group: Group?) {
        val self = LoginAccountPrefs.getUser()
        RcUserExtraSet.setGroupInfo(self, group!!)
        val bundle = Bundle()
        bundle.putString("group_id", group.id)
        RongIM.getInstance()
            .startConversation(activity, Conversation.ConversationType.GROUP, group.id, group.name, bundle)
    }

    /**
     * Creates the four view models, adds each one to the returned list and attaches every observer
     * with this fragment as owner, so these callbacks carry the whole control flow of the dialog.
     */
    override fun getViewModelList(): List<EventViewModel> {
        val list = ArrayList<EventViewModel>()

        // ActivityViewModel
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        list.add(activityViewModel)
        // Any msg emission, for example after cancelActivity, posts two EventBus update events; it
        // needs activityDetail already loaded because of the !!.
        activityViewModel.msg.observe(this, Observer {
            EventBus.getDefault()
                .post(ActivityUpdateEvent(5, activityDetail!!, null))
            EventBus.getDefault().post(WantGoActivityUpdateEvent(6, null))
        })
        // Errors from ActivityViewModel are observed but ignored, so a failed cancelActivity shows
        // nothing to the user.
        activityViewModel.error.observe(this, NoOpObserver())

        // InviteViewModel
        inviteViewModel = getViewModel(InviteViewModel::class.java)
        list.add(inviteViewModel)

        // 已邀请用户状态详情
        inviteViewModel.inviteDetail.observe(this, Observer {
            activityDetail = it.activity
            price = it.activity?.price
            user = it.invitedUser
            initView()
        })

        // 邀请结果
        inviteViewModel.inviteResult.observe(this, Observer {
            // Only an explicit true counts as success; false or null goes to the toast that shows
            // the returned message.
            if (it.result == true) {
                invite = it.invite

                // When the check box is ticked and activityDetail.followed is 0, cancelActivity
                // runs for the activity id, and its msg result then posts the update events.
                val checkBox = requireView().findViewById<CheckBox>(R.id.check_box)
                if (checkBox.isChecked && activityDetail?.followed == 0) {
                    val activityId = activityDetail?.activity?.id!!
                    activityViewModel.cancelActivity(activityId)
                }

                // 邀请成功之后，发送自定义消息也需要判断是否有历史消息
                RongIMClient.getInstance()
                    .getHistoryMessages(Conversation.ConversationType.PRIVATE, userId,
                        -1, 20, object : RongIMClient.ResultCallback<List<Message>> {
                            override fun onSuccess(messages: List<Message>) {
                                if (messages.isEmpty()) {
                                    Logger2.log("没有历史消息")
                                    chatViewModel.loadGroupStatus(userId!!)
                                } else {
                                    Logger2.log("有${messages.size} 条历史消息")
                                    chatViewModel.loadPrivateInfo(userId!!)
                                }
                            }
                            // On failure the error is logged and the invite card is still sent,
                            // without the initial chat status step.
                            override fun onError(errorCode: RongIMClient.ErrorCode) {
                                Logger2.log("${errorCode.value}---${errorCode.message}")
                                chatViewModel.loadPrivateInfo(userId!!)
                            }
                        })

            } else {
                ToastUtils.showToast("邀请失败，原因是${it.msg}")
            }
        })

        // 发起聊天邀请失败
        inviteViewModel.error.observe(this, InviteErrorToastObserver())

        // ChatViewModel
        chatViewModel = getViewModel(GroupViewModel::class.java)
        list.add(chatViewModel)

        // 聊天时的状态判断成功之后，开始发送邀请卡片
        chatViewModel.lastMsg.observe(this, Observer {
            chatViewModel.loadPrivateInfo(userId!!)
        })

        // Registers the other user's info with RcUserExtraSet before either branch runs; it throws
        // if the loaded info has no user.
        chatViewModel.privateInfo.observe(this, Observer {
            // Set RongCloud UserInfo
            val otherUser = it.user!!
            RcUserExtraSet.setUserInfo(otherUser)

            // Only the chat button sets chatRequested and nothing clears it, so once it is set
            // every later privateInfo result opens ChatActivity instead of sending a card.
            if (chatRequested) {
                startActivity(Intent(getContext2(), ChatActivity::class.java).putExtra("user_id", userId))
                dismiss()

            } else {
                // Copies the loaded detail into the chat model types field by field; every read
                // uses ?., so missing parts stay null instead of failing.
                val myActivity = com.fenlatro.simul.rc.model.Activity(
                    activityDetail?.activity?.id, activityDetail?.activity?.name,
                    activityDetail?.activity?.coverUrl, activityDetail?.activity?.tags,
                    activityDetail?.activity?.simulCoupon, activityDetail?.activity?.beginTime,
                    activityDetail?.activity?.endTime
                )
                val myVenue = com.fenlatro.simul.rc.model.Venue(
                    activityDetail?.venue?.id, activityDetail?.venue?.logo,
                    activityDetail?.venue?.name, activityDetail?.venue?.city,
                    activityDetail?.venue?.address, activityDetail?.venue?.latitude,
                    activityDetail?.venue?.longitude
                )
                // Both the sender and the invited user are copied into the same eight-field chat
                // user shape.
                val self = LoginAccountPrefs.getUser()
                val selfUser = com.fenlatro.simul.rc.model.User(
                    self?.id, self?.entityId, self?.nickname, self?.avatarUrl,
                    self?.vipLevel, self?.vipTitle, self?.type, self?.sex
                )
                val invitedUser = com.fenlatro.simul.rc.model.User(
                    user?.id, user?.entityId, user?.nickname, user?.avatarUrl,
                    user?.vipLevel, user?.vipTitle, user?.type, user?.sex
                )
                // 邀请关系 Invite
                val myInvite = Invite(
                    invite?.id, invite?.activityId, invite?.inviteWord, invite?.inviteUserId,
                    invite?.inviteUserType, invite?.invitedUserId, invite?.invitedUserType,
                    invite?.inviteInviteStatus, invite?.invitedInviteStatus, invite?.inviteTicketStatus,
                    invite?.invitedTicketStatus, invite?.inviteFeelingStatus, invite?.invitedFeelingStatus,
                    invite?.inviteReadStatus, invite?.invitedReadStatus, invite?.inviteAccepted,
                    invite?.createTime, invite?.status
                )
                // A null thirdpartyTicket becomes 0, while the other price fields may stay null.
                val myPrice = com.fenlatro.simul.rc.model.Price(
                    price?.simulTicket,
                    price?.minPrice, price?.maxPrice, price?.ticketStatus,
                    if (price?.thirdpartyTicket == null) 0 else price?.thirdpartyTicket!!, price?.thirdpartyMinPrice, price?.thirdpartyMaxPrice
                )
                // Generate Share
                val share = Share(null, null, null, myActivity, myVenue, selfUser, invitedUser, myInvite, myPrice)
                // The message carries the share plus the login user's info, and the !! on
                // loginUser throws before sending if no user is stored.
                val rcInviteMessage = InviteMessage.CREATOR.obtain()
                rcInviteMessage.share = share

                val loginUser = LoginAccountPrefs.getUser()
                rcInviteMessage.setUserInfo(RcUserExtraSet.buildUserInfo(loginUser!!))

                val message = Message.obtain(userId, Conversation.ConversationType.PRIVATE, rcInviteMessage)
                // The two strings are passed as the push content and push data;
                // MessageSendCallback only logs the outcome.
                RongIM.getInstance().sendMessage(message, "同感", "您收到一条邀约信息", MessageSendCallback())

                // The success dialog is shown on the host activity's fragment manager before this
                // one is dismissed, and it needs user, activityDetail and invite to be non-null.
                val inviteDialog = InviteDialog.newInstance(this.user!!, activityDetail!!, invite!!)
                inviteDialog.show(activity!!.supportFragmentManager, "invite_success")
                dismiss()
            }
        })

        // The received GroupInfo replaces activityDetail.groups with a one-element list, so index
        // 0 is always that group, and its group then opens through startGroupConversation.
        chatViewModel.groupInfo.observe(this, Observer {
            // 群聊跳转打开
            val groupList = ArrayList<GroupInfo>()
            groupList.add(it)

            activityDetail!!.groups = groupList

            val targetGroup = activityDetail!!.groups!![0].group
            startGroupConversation(targetGroup)
        })

        // Chat loading errors only show a toast; the dialog stays open.
        chatViewModel.error.observe(this, ChatErrorToastObserver())

        // UserViewModel
        userViewModel = getViewModel(ProfileViewModel::class.java)
        list.add(userViewModel)

        // 邀请语
        userViewModel.getFieldNames().observe(this, Observer {
            if (it == null || it.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.signal_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.signal_layout).visibility = View.VISIBLE

                // Builds a horizontal suggestion list with a drawable divider. Tapping a
                // suggestion replaces the invite text, which also updates the counter through the
                // text watcher.
                requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                    LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
                val dividerDecoration = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
                dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.drawable_hor_divider)!!)
                requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerDecoration)
                val adapter = SignalAdapter(getContext2(), object : SignalAdapter.OnSignalClickListener {
                    override fun onSignalClicked(signal: String) {
                        requireView().findViewById<EditText>(R.id.edit_text).setText(signal)
                    }

                })
                requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
                adapter.addItems(it)
            }
        })

        userViewModel.getErrors().observe(this, UserErrorToastObserver())

        return list
    }

    /**
     * Swallows every error; it is attached only to ActivityViewModel.
     */
    class NoOpObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException?) {
            // do nothing
        }
    }

    /**
     * This and the two observers below show the exception message as a toast; a null message is
     * shown as the text "null" because toString is called on it.
     */
    class UserErrorToastObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast(error.message.toString())
        }
    }

    class InviteErrorToastObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast(error.message.toString())
        }
    }

    class ChatErrorToastObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast(error.message.toString())
        }
    }

    /**
     * Binds the loaded user, activity and price into the dialog, wires the counter and both
     * buttons, and finally requests invite-word suggestions. activityDetail.activity with non-null
     * beginTime and endTime is required, or the !! in the time line throws.
     */
    private fun initView() {
        // Avatar
        if (user?.avatarUrl.isNullOrBlank()) {
            requireView().findViewById<CircleImageView>(R.id.avatar_image).setImageResource(R.drawable.default_avatar)
        } else {
            val AVATAR_WIDTH = DimenUtils.dp(50)
            val AVATAR_HEIGHT = DimenUtils.dp(50)
            val size = "${AVATAR_WIDTH}x$AVATAR_HEIGHT"
            val imageRequest = Picasso.get()
                    .load(buildThumbnailUrl(user?.avatarUrl()!!, size, size))
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
            imageRequest.into(requireView().findViewById<CircleImageView>(R.id.avatar_image))
        }

        // Nickname
        requireView().findViewById<TextView>(R.id.nickname_text).text = user?.nickname

        // User Profile
        requireView().findViewById<TextView>(R.id.user_profile_text).setOnClickListener {
            // The user's type is passed as a string, so a null type arrives as "null".
            NavigationRouter.openProfile(activity, user?.type.toString(), user?.id, user?.entityId)
        }

        // Time
        requireView().findViewById<TextView>(R.id.activity_time_text).text =
            DateUtils.formatDateRange(activityDetail?.activity?.beginTime!!, activityDetail?.activity?.endTime!!, false)

        // Location
        requireView().findViewById<TextView>(R.id.activity_venue_text).text =
            "${activityDetail?.venue?.city}  ·  ${activityDetail?.venue?.name}"

        // Activity Cover
        if (activityDetail?.activity?.coverUrl.isNullOrBlank()) {
            requireView().findViewById<RoundedImageView>(R.id.activity_cover_image).setImageResource(R.drawable.default_activity_cover)
        } else {
            // The cover thumbnail size is built the same way as the avatar's, from dp(60) by
            // dp(80), with the default cover as fallback.
            val WIDTH = DimenUtils.dp(60)
            val HEIGHT = DimenUtils.dp(80)
            val size = "${WIDTH}x$HEIGHT"
            val imageRequest = Picasso.get()
                    .load(buildThumbnailUrl(activityDetail?.activity?.coverUrl!!, size, size))
                    .placeholder(R.drawable.default_activity_cover)
                    .error(R.drawable.default_activity_cover)
            imageRequest.into(requireView().findViewById<RoundedImageView>(R.id.activity_cover_image))
        }

        // Activity Name
        requireView().findViewById<TextView>(R.id.activity_name_text).text = activityDetail?.activity?.name

        // Activity Tags
        requireView().findViewById<TextView>(R.id.tags_text).text =
                activityDetail?.activity?.showFormatTag()

        // Price
        if (price == null || price?.simulTicket != 1) {
            // The price shows only when price exists and simulTicket is 1. SOLDOUT then uses the
            // sold-out color and icon, ONSALE uses the favorite color with no icon, and any other
            // status hides it.
            requireView().findViewById<TextView>(R.id.price_text).visibility = View.GONE
        } else {
            when (price?.ticketStatus) {
                "SOLDOUT" -> {
                    requireView().findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.group_price_sold_icon, 0
                    )
                    requireView().findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(getContext2(), R.color.price_sold_out))
                    // Equal bounds print one amount, so min 80 and max 80 give "¥80", while min 80
                    // and max 120 give "¥80 - ¥120".
                    requireView().findViewById<TextView>(R.id.price_text).text =
                        if (price?.minPrice == price?.maxPrice) "¥${price?.minPrice()}" else "¥${price?.minPrice()} - ¥${price?.maxPrice()}"
                }

                "ONSALE" -> {
                    requireView().findViewById<TextView>(R.id.price_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    requireView().findViewById<TextView>(R.id.price_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.price_text).setTextColor(ContextCompat.getColor(getContext2(), R.color.simul_favorite_on))
                    requireView().findViewById<TextView>(R.id.price_text).text =
                        if (price?.minPrice == price?.maxPrice) "¥${price?.minPrice()}" else "¥${price?.minPrice()} - ¥${price?.maxPrice()}"
                }

                else -> {
                    requireView().findViewById<TextView>(R.id.price_text).visibility = View.GONE
                }
            }
        }

        // Dollar Coupon
        if (activityDetail?.activity?.simulCoupon != 1) {
            // The coupon label appears only when simulCoupon is exactly 1; null or any other value
            // hides it.
            requireView().findViewById<TextView>(R.id.coupon_text).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.coupon_text).visibility = View.VISIBLE
        }

        // Edit Text Listener
        requireView().findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcher {

            // Shows the current length out of 15: typing "hello!" gives "6/15", and empty or null
            // text gives "0/15". This code only displays the count.
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s)) {
                    requireView().findViewById<TextView>(R.id.count_text).text = "0/15"
                } else {
                    requireView().findViewById<TextView>(R.id.count_text).text = "${s!!.length}/15"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // 聊天按钮行为
        requireView().findViewById<TextView>(R.id.chat_text).setOnClickListener {
            // A stored other_login flag blocks chatting with a toast and skips the history query.
            if (SimulDataPrefs.getBoolean("other_login", false)) {
                ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")

            } else {

                // Runs the same history check as the invite path, but sets chatRequested first so
                // privateInfo opens ChatActivity; on error only the code is logged and no chat
                // opens.
                RongIMClient.getInstance()
                    .getHistoryMessages(Conversation.ConversationType.PRIVATE, userId,
                        -1, 20, object : RongIMClient.ResultCallback<List<Message>> {
                            override fun onSuccess(messages: List<Message>) {
                                chatRequested = true
                                if (messages.isEmpty()) {
                                    Logger2.log("没有历史消息")
                                    // 从未聊天，初始聊天状态
                                    chatViewModel.loadGroupStatus(userId!!)
                                } else {
                                    Logger2.log("有${messages.size} 条历史消息")
                                    chatViewModel.loadPrivateInfo(userId!!)
                                }
                            }
                            override fun onError(errorCode: RongIMClient.ErrorCode) {
                                Logger2.log("${errorCode.value}---${errorCode.message}")
                            }
                        })
            }
        }

        // 邀请按钮
        requireView().findViewById<TextView>(R.id.invite_text).setOnClickListener {
            val editText = requireView().findViewById<EditText>(R.id.edit_text)
            // Empty text only shows a toast. Otherwise createInvite gets the activity id, the text
            // and the user's id and type, fails at !! if any of them is null, and reports back
            // through inviteResult.
            if (TextUtils.isEmpty(editText.text)) {
                ToastUtils.showToast("先写个邀请语吧！")
            } else {
                inviteViewModel.createInvite(
                    activityDetail?.activity?.id!!, requireView().findViewById<EditText>(R.id.edit_text).text.toString(),
                    user?.id!!, user?.type!!
                )
            }
        }

        // Runs after every bind, so each detail emission requests the suggestions again.
        userViewModel.loadFieldNames("INVITEWORD")
    }

    /**
     * Only logs; no UI reacts to a successful or failed send.
     */
    class MessageSendCallback : IRongCallback.ISendMessageCallback {
        override fun onAttached(message: Message) {
            // Before sending, logs the object name, content, user info and that info's extra.
            Logger2.log(message.objectName.toString())
            Logger2.log(message.content.toString())
            Logger2.log(message.content?.userInfo.toString())
            Logger2.log(message.content?.userInfo?.extra.toString())
        }

        override fun onSuccess(message: Message) {
            Logger2.log("onSuccess " + message.content)

        }

        override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
            Logger2.log("onError " + errorCode.message)
        }
    }

    /**
     * getString returns null for a missing key, and the check in onViewCreated catches that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            userId = arguments!!.getString("user_id")
            userType = arguments!!.getInt("user_type")
            activityId = arguments!!.getString("activity_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog can be dismissed with back or with a tap outside it.
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)

        // Throws if the dialog has no window. The layout is inflated against the content view for
        // its layout params without attaching, then the window is made transparent and sized to
        // dp(325) by dp(570).
        val window = dialog?.window!!
        val rootView = window.findViewById<ViewGroup>(android.R.id.content)
        val view = inflater.inflate(R.layout.layout_dialog_invite, rootView, false)

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(DimenUtils.dp(325), DimenUtils.dp(570))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The close icon only dismisses the dialog; no invite or message is sent.
        requireView().findViewById<ImageView>(R.id.close_image).setOnClickListener {
            dismiss()
        }

        // Loads the detail only when all three arguments are present; otherwise a toast appears
        // and initView never runs, so the dialog stays unbound.
        if (activityId != null && userId != null && userType != null) {
            inviteViewModel.loadInvitedUserDetail(activityId!!, userId!!, userType!!)
        } else {
            ToastUtils.showToast("参数缺失")
        }
    }

}
