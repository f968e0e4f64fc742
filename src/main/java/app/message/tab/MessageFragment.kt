/*
 * Builds the message tab: a rotating banner of notices above an embedded RongIM conversation list,
 * or an alternate layout when the "other_login" preference flag is set. getViewModelList attaches
 * LiveData observers to a ProfileViewModel and a GroupViewModel. Accepting or rejecting a banner
 * notice calls handleAction, and the next lastMsg emission may open the accepted notice's group
 * chat before reloading notices. The banner callbacks and the lastMsg and error observers share
 * noticeClicked and pendingNotice. chatViewModel and conversationListFragment are lateinit, so
 * getViewModelList and onViewCreated must run before onResume or onHiddenChanged use them.
 */
package app.message.tab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.lifecycle.Observer

import app.base.BaseAndroidXFragment
import app.chat.conversation.MsgTagConversationListFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.OtherLoginEvent
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.DensityUtils
import app.util.ToastUtils
import app.viewmodel.GroupViewModel
import app.viewmodel.ProfileViewModel

import com.fenlatro.simul.R
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.NoticeItem
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.view.chat.ChatActivity
import com.youth.banner.Banner
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.util.BannerUtils

import app.util.log.Logger2

import io.rong.imkit.RongIM
import io.rong.imkit.model.UIConversation
import io.rong.imlib.model.Conversation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageFragment : BaseAndroidXFragment() {
    /**
     * Looks up both view models, ties each observer to the fragment's own lifecycle rather than
     * the view's, and returns the two models in the order profile then group.
     */
    override fun getViewModelList(): List<EventViewModel>? {
        val models: MutableList<EventViewModel> = ArrayList()
        userViewModel = getViewModel(ProfileViewModel::class.java)
        models.add(userViewModel)
        // The follower list is only logged, never shown.
        userViewModel.getFollowers().observe(this , UserListObserver)
        userViewModel.getErrors().observe(this , ChatErrorObserver)

        chatViewModel = getViewModel(GroupViewModel::class.java)
        models.add(chatViewModel)
        chatViewModel.notices.observe(this , object : Observer<List<NoticeItem?>?> {
            override fun onChanged(noticeItems: List<NoticeItem?>?) {
                showNotices(noticeItems)
            }

            private fun showNotices(noticeItems: List<NoticeItem?>?) {
                // A null or empty list hides the whole banner area, so no empty carousel is shown.
                if (noticeItems == null || noticeItems.isEmpty()) {
                    requireView().findViewById<RelativeLayout>(R.id.banner_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<RelativeLayout>(R.id.banner_layout).visibility = View.VISIBLE
                    // Null entries are dropped before the adapter is built. Both callbacks pass
                    // the notice's view id with a non-null assertion, so a notice without a view
                    // or id throws here.
                    requireView().findViewById<Banner<NoticeItem, NoticeBannerAdapter>>(R.id.banner_view).setAdapter(NoticeBannerAdapter(noticeItems.filterNotNull(), object : NoticeBannerAdapter.NoticeClickListener {
                        override fun onReject(noticeItem: NoticeItem) {
                            // Rejecting clears the pending state, so the lastMsg observer reloads
                            // notices without opening any chat.
                            noticeClicked = false
                            pendingNotice = null
                            chatViewModel.handleAction(0, noticeItem.view?.id!!)

                        }

                        override fun onAccept(noticeItem: NoticeItem) {
                            // Accepting records the notice so the lastMsg observer can read its
                            // group id once the action completes.
                            noticeClicked = true
                            pendingNotice = noticeItem
                            chatViewModel.handleAction(1, noticeItem.view?.id!!)
                        }
                    }))
                    // Slides rotate every 5000 ms, and the 8 dp corner radius is converted to
                    // pixels for the current screen density.
                    requireView().findViewById<Banner<*, *>>(R.id.banner_view).setLoopTime(5000)
                    requireView().findViewById<Banner<*, *>>(R.id.banner_view).setBannerRound(DensityUtils.dp2px(getContext2(), 8.0f).toFloat())
                    // The indicator is added only for several notices: with 2 notices the dots
                    // appear, while a single notice gets none.
                    if (noticeItems.size > 1) {
                        val indicator = CircleIndicator(getContext2())
                        indicator.setBackgroundResource(R.drawable.notice_indicator_bg)
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicator(indicator)
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicatorSelectedColorRes(R.color.simul_favorite_on)
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicatorNormalColorRes(R.color.notice_indicator_normal)
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicatorMargins(IndicatorConfig.Margins(BannerUtils.dp2px(10.0f).toInt()))
                        requireView().findViewById<Banner<*, *>>(R.id.banner_view).setIndicatorWidth(16, 18)
                    }
                }
            }
        })

        // Fires after a handled action. It opens the chat only when the last action was an accept
        // that set both the flag and the pending notice.
        chatViewModel.lastMsg.observe(this , object : Observer<Msg?> {
            override fun onChanged(msg: Msg?) {
                // Open the group chat of the notice the user just accepted
                if (noticeClicked && pendingNotice != null) {
                    startActivity(Intent(activity, ChatActivity::class.java)
                        .putExtra("group_id", pendingNotice!!.extra?.group?.id))
                }
                // The flag is reset so a later lastMsg emission does not open the same chat again.
                // pendingNotice is kept, but it is unused while the flag is false.
                noticeClicked = false
                // Reloads notices so the notice just acted on can drop out of the banner.
                chatViewModel.loadNotices(false)
            }
        })

        // Clearing the flag on error stops a failed accept from opening the chat on the next
        // lastMsg. A null message is shown as the text "null".
        chatViewModel.error.observe(this , object : Observer<ApiException?> {
            override fun onChanged(error: ApiException?) {
                noticeClicked = false
                ToastUtils.showToast(error?.message.toString())
            }
        })
        return models
    }

    /**
     * Stateless singleton, so one instance can observe for every fragment instance.
     */
    object ChatErrorObserver : Observer<ApiException?> {
        override fun onChanged(error: ApiException?) {
            ToastUtils.showToast(error?.message.toString())
        }
    }

    object UserListObserver : Observer<List<UserItem?>?> {
        override fun onChanged(users: List<UserItem?>?) {
            logUserList(users)
        }

        private fun logUserList(users: List<UserItem?>?) {
            Logger2.logObject(users)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so otherLogin still receives events
     * while the view is torn down and rebuilt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_message, container, false)
    }

    /**
     * The RongIM listener is process-wide and refers to this fragment, so it is cleared when the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        RongIM.setConversationListBehaviorListener(null)
    }

    /**
     * Called when a show or hide transaction changes this fragment. The layout toggle runs for
     * both directions, while the list refresh runs only when the fragment becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger2.logMessage("onHiddenChanged--->$hidden")
        // While the flag is set, the conversation container is hidden and notices are not
        // reloaded.
        if (SimulDataPrefs.getBoolean("other_login")) {
            requireView().findViewById<LinearLayout>(R.id.other_login_layout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.messageLayout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.other_login_layout).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.messageLayout).visibility = View.VISIBLE
            chatViewModel.loadNotices(false)
        }

        if (!hidden) {
            conversationListFragment.refreshAdapter()
            Logger2.logMessage("onHiddenChanged $hidden" )
        }
    }

    private var noticeClicked = false
    private var pendingNotice: NoticeItem? = null

    /**
     * Delivered on the main thread. Only code 1 re-runs the onResume layout check, and other codes
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun otherLogin(event: OtherLoginEvent) {
        if (event.code == 1) {
            onResume()
        }
    }

    /**
     * Repeats the flag check from onHiddenChanged. Additionally, in the normal case it installs
     * the conversation click listener before refreshing the list.
     */
    override fun onResume() {
        super.onResume()
        if (SimulDataPrefs.getBoolean("other_login")) {
            requireView().findViewById<LinearLayout>(R.id.other_login_layout).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.messageLayout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.other_login_layout).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.messageLayout).visibility = View.VISIBLE
            chatViewModel.loadNotices(false)
            RongIM.setConversationListBehaviorListener(conversationListener)
            Logger2.logMessage("onResume")
            conversationListFragment.refreshAdapter()
        }
    }

    /**
     * A new list fragment is created each time the view is created, replacing the one held in the
     * lateinit field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        conversationListFragment = MsgTagConversationListFragment()

        // The URI has the scheme rong, the app's package as host and the path conversationlist. It
        // carries one query parameter each for the private and group conversation types, both set
        // to false.
        val uri = Uri.parse("rong://" + activity?.applicationInfo?.packageName).buildUpon().appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false")
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")
                .build()

        conversationListFragment.setUri(uri)

        // replace rather than add keeps one list fragment in the container when the view is
        // recreated.
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.messageLayout, conversationListFragment)
        transaction.commit()
    }

    private lateinit var chatViewModel: GroupViewModel
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var conversationListFragment: MsgTagConversationListFragment

    /**
     * Installed globally through RongIM in onResume and removed in onDestroy.
     */
    private val conversationListener = object : RongIM.ConversationListBehaviorListener {
        override fun onConversationClick(context: Context, view: View, conversation: UIConversation): Boolean {
            var bundle = Bundle()
            // Only group and private conversations open a screen. Other types do nothing, yet the
            // click is still reported as handled.
            when (conversation.conversationType) {
                Conversation.ConversationType.GROUP -> {// 跳转到群聊界面
                    bundle.putString("group_id", conversation.conversationTargetId) // 传入群组id
                    RongIM.getInstance().startConversation(
                        activity,
                        conversation.conversationType,
                        conversation.conversationTargetId, // 会话Id
                        conversation.uiConversationTitle, // 会话标题
                        bundle
                    )
                }

                Conversation.ConversationType.PRIVATE -> { // 跳转到私聊界面
                    // When the target id equals the logged-in user's id, the chat opens with the
                    // sender as the peer and the sender's name as title. Otherwise it uses the
                    // target id and the list title. With no stored user the comparison is false,
                    // so the else branch runs.
                    if(conversation.conversationTargetId == LoginAccountPrefs.getUser()?.id){
                        // 传入用户id
                        bundle.putString("user_id", conversation.conversationSenderId)
                        RongIM.getInstance().startConversation(
                            activity,
                            conversation.conversationType,
                            conversation.conversationSenderId, // 会话Id
                            conversation.messageContent.userInfo.name, // 会话标题
                            bundle
                        )
                    }else  {
                        // 传入用户id
                        bundle.putString("user_id", conversation.conversationTargetId)
                        RongIM.getInstance().startConversation(
                            activity,
                            conversation.conversationType,
                            conversation.conversationTargetId, // 会话Id
                            conversation.uiConversationTitle, // 会话标题
                            bundle
                        )
                    }
                }
                else -> {}
            }
            // Returning true reports the click as handled by this listener.
            return true
        }

        override fun onConversationLongClick(context: Context, view: View, conversation: UIConversation): Boolean {
            // Returning false leaves long clicks to RongIM's own handling.
            return false
        }

        // A portrait click is only logged and is then reported as handled, so nothing opens.
        override fun onConversationPortraitClick(context: Context, conversationType: Conversation.ConversationType, targetId: String): Boolean {
            Logger2.logMessage("targetId: $targetId")

            return true
        }

        // The long click is reported as handled with no action taken.
        override fun onConversationPortraitLongClick(context: Context, conversationType: Conversation.ConversationType, targetId: String): Boolean {
            return true
        }
    }
}
