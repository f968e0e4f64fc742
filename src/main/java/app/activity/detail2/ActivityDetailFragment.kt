/*
 * Shows one activity's detail panel: venue, progress state, share, follow, group chat, a paged
 * list of users and ticket buying. The detail passed in the arguments supplies the activity id,
 * and `onViewCreated` uses it to request the full detail. Each detail that `ActivityViewModel`
 * emits is stored and passed to `bindActivityDetail`, which fills the views, wires the click
 * handlers and starts the first user page load. Results from the other view models come back
 * through observers registered in `getViewModelList`, which therefore has to run before
 * `onViewCreated` reads the `lateinit` view models. EventBus registration spans `onCreate` to
 * `onDestroy` and drives the drag-tip arrow.
 */
package app.activity.detail2

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail.adapter.ActivityDetailAdapter
import app.base.BaseAndroidXFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.BehaviorStateChangeEvent
import app.invite.dialog.InviteDialogFragment
import app.share.dialog.ActivityShareDialog
import app.share.dialog.TicketDialog
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.DimenUtils
import app.util.ImageUrlUtils
import app.util.MapNavigator
import app.util.NavigationRouter
import app.util.TimeUtils
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import app.viewmodel.BoxOfficeViewModel
import app.viewmodel.GroupViewModel
import app.viewmodel.InviteViewModel
import app.viewmodel.ProfileViewModel
import androidx.recyclerview.widget.DividerItemDecoration
import com.makeramen.roundedimageview.RoundedImageView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.Group
import com.fenlatro.simul.model.GroupInfo
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.TicketInfo
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.rc.RcUserExtraSet
import com.fenlatro.simul.view.order.TicketTradeActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.venue.VenueProfileActivity
import com.squareup.picasso.Picasso
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment state is split between the fields below and the `ActivityDetail` object, whose
 * `followed` and `groups` fields are changed in place by click handlers and observers.
 */
class ActivityDetailFragment : BaseAndroidXFragment() {

    /**
     * Click callbacks handed to each adapter created in `bindActivityDetail`.
     */
    private val adapterListener = object : ActivityDetailAdapter.OnItemClickListener {
        override fun onUserClick(userItem: UserItem) {
            NavigationRouter.openProfile(activity, "USER", userItem.user?.id)
        }

        override fun onMeetingClick(userItem: UserItem, activityDetail: ActivityDetail?) {
            // The `!!` calls throw NullPointerException when the user id, the user type or the
            // activity id is missing, before any dialog is shown.
            InviteDialogFragment.newInstance(userItem.user?.id!!, userItem.user?.type!!, activityDetail?.activity?.id!!
            ).show(childFragmentManager, "invite_dialog")
        }
    }

    /**
     * Direction of the last scroll step, taken from `dy` in `onScrolled`; a page is requested only
     * when the list settled after moving down.
     */
    private var scrollingDown = false
    /**
     * Set when a next-page request is sent and cleared by the users observer or the error
     * observer, so only one page request is in flight at a time.
     */
    private var loading = false
    /**
     * Latest RecyclerView scroll state; only IDLE triggers the end-of-list check.
     */
    private var scrollState = RecyclerView.SCROLL_STATE_IDLE

    // 当前活动
    private var activityDetail: ActivityDetail? = null
    // 用户列表
    private var groupAdapter: ActivityDetailAdapter? = null


    /**
     * Like the other `lateinit` view models, this is assigned only in `getViewModelList`; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activityViewModel: ActivityViewModel
    // 活动群聊
    private lateinit var chatViewModel: GroupViewModel
    // 购票
    private lateinit var ticketViewModel: BoxOfficeViewModel
    // 用户
    private lateinit var userViewModel: ProfileViewModel
    // 约局
    private lateinit var inviteViewModel: InviteViewModel


    /**
     * Runs on every emission of `activityViewModel.activityDetail`, so each step must tolerate
     * being repeated on views that are already bound. Click listeners capture `detail`, which is
     * the same object stored in `activityDetail`, so changes they make are visible to the
     * observers.
     */
    @SuppressLint("SetTextI18n")
    private fun bindActivityDetail(detail: ActivityDetail) {
        // 场馆信息
        val venue = detail.venue

        requireView().findViewById<TextView>(R.id.venue_name_text).text = venue?.name
        // Concatenates the raw number, so a distance of 1.5 shows as the prefix text followed by
        // "1.5km".
        requireView().findViewById<TextView>(R.id.distance_text).text = "距离你" + detail.distance + "km"
        requireView().findViewById<RoundedImageView>(R.id.venue_logo_image).setOnClickListener {
            VenueProfileActivity.start(this@ActivityDetailFragment.activity, venue?.id)
        }
        requireView().findViewById<LinearLayout>(R.id.venue_info_layout).setOnClickListener {
            VenueProfileActivity.start(this@ActivityDetailFragment.activity, venue?.id)
        }
        // A null, empty or blank logo falls back to the default drawable; Picasso also shows that
        // drawable if loading fails.
        if (venue?.logo.isNullOrBlank()) {
            requireView().findViewById<RoundedImageView>(R.id.venue_logo_image).setImageResource(R.drawable.ic_logo_default)
        } else {
            // The pixel size is formatted as "WxH" and passed twice, so a conversion result of 105
            // gives "105x105" for both size arguments.
            val size = DimenUtils.dpToPx(35)
            Picasso.get().load(
                    ImageUrlUtils.buildThumbnailUrl(
                            venue?.logo!!,
                            size.toString() + "x" + size.toString(),
                            size.toString() + "x" + size.toString()
                    )
            ).error(
                    R.drawable.ic_logo_default
            ).into(requireView().findViewById<RoundedImageView>(R.id.venue_logo_image))
        }

        // 导航
        requireView().findViewById<TextView>(R.id.nav_image).setOnClickListener {
            // `venue?.latitude!!` throws when either the venue or its latitude is null; once it
            // passes, `venue` is known to be non-null, which is why `venue.longitude` needs no
            // safe call.
            MapNavigator.openMap(getContext2(), venue?.city, venue?.latitude!!, venue.longitude, venue.name)
        }

        // 活动进度信息
        val activity = detail.activity
        if (activity != null) {
            // The status text returned from the begin and end times picks the style: "in progress"
            // and "ended" hide the label, and any other text shows the countdown label. All three
            // cases colour the status text green, except "ended", which is grey.
            val stateText = TimeUtils.getProgressStatus(activity.beginTime, activity.endTime)
            requireView().findViewById<TextView>(R.id.activity_state_text).text = stateText
            when (stateText) {
                "进行中" -> {
                    requireView().findViewById<TextView>(R.id.activity_state_label_text).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.activity_state_text).setTextColor(
                            ContextCompat.getColor(getContext2(), R.color.green)
                    )
                }
                "已结束" -> {
                    requireView().findViewById<TextView>(R.id.activity_state_label_text).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.activity_state_text).setTextColor(
                            ContextCompat.getColor(getContext2(), R.color.grey)
                    )
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.activity_state_label_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.activity_state_label_text).text = "倒计时"
                    requireView().findViewById<TextView>(R.id.activity_state_text).setTextColor(
                            ContextCompat.getColor(getContext2(), R.color.green)
                    )
                }
            }
        }

        // 分享
        requireView().findViewById<TextView>(R.id.share_image).setOnClickListener {
            // Share, follow and chat all use the same gate: without a valid login id they open the
            // sign-in screen instead of acting.
            val loginUser = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isValidLogin(loginUser?.id)) {
                ActivityShareDialog.newInstance(detail).show(childFragmentManager, "activity")
            } else {
                startActivity(Intent(this@ActivityDetailFragment.activity, SignInActivity::class.java))
            }
        }

        // 收藏
        updateFollowIcon(detail)
        requireView().findViewById<TextView>(R.id.collect_image).setOnClickListener {
            val loginUser = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isValidLogin(loginUser?.id)) {
                // The local `followed` flag is flipped before the request is sent. The icon is not
                // redrawn here; the `msg` observer redraws it from `activityDetail`, which is this
                // same object.
                if (detail.followed == 1) {
                    detail.followed = 0
                    activityViewModel.joinActivity(detail.activity!!.id!!)
                } else {
                    detail.followed = 1
                    activityViewModel.cancelActivity(detail.activity!!.id!!)
                }
            } else {
                startActivity(Intent(this@ActivityDetailFragment.activity, SignInActivity::class.java))
            }
        }

        // 活动群聊
        if (System.currentTimeMillis() >= (detail.activity?.endTime ?: 0L)) {
            requireView().findViewById<TextView>(R.id.chat_button).apply {
                setBackgroundResource(R.drawable.bg_border_login)
            }.setOnClickListener(ChatClosedClickListener)
        } else {
            requireView().findViewById<TextView>(R.id.chat_button).apply {
                setBackgroundResource(R.drawable.bg_solid_login)
            }.setOnClickListener {
                val loginUser = LoginAccountPrefs.getUser()
                if (SimulDataPrefs.isValidLogin(loginUser?.id)) {
                    // A stored `other_login` flag blocks chat even for a valid login.
                    if (SimulDataPrefs.getBoolean("other_login", false)) {
                        ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
                    } else {
                        // With no cached group, the group is fetched and the `groupInfo` observer
                        // opens the conversation; it also caches the group, so later clicks open
                        // it directly.
                        if (detail.groups.isNullOrEmpty()) {
                            chatViewModel.loadActivityGroup(detail.activity!!.id!!)
                        } else {
                            startGroupConversation(detail.groups!![0].group!!)
                        }
                    }
                } else {
                    startActivity(Intent(this@ActivityDetailFragment.activity, SignInActivity::class.java))
                }
            }
        }

        // 用户列表
        val manager = LinearLayoutManager(getContext2())
        var recyclerView = requireView().findViewById<RecyclerView>(R.id.followed_user_recycler_view)
        recyclerView.layoutManager = manager
        // This method runs on every detail emission, so the decoration count check keeps dividers
        // from being added again on each rebind.
        if (recyclerView.itemDecorationCount == 0) {
            val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(getContext2(), R.drawable.list_divider_long_padding)
            divider.setDrawable(drawable!!)
            recyclerView.addItemDecoration(divider)
        }
        // A fresh adapter replaces the old one on each bind, so the user list starts empty before
        // the first page below is requested.
        groupAdapter = ActivityDetailAdapter(getContext2(), adapterListener)
        recyclerView.adapter = groupAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollingDown = dy > 0
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                scrollState = newState
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A page is requested only when all of these hold: scrolling stopped, the last
                    // item is visible, and the last movement was downward. With an empty list,
                    // `itemCount - 1` is -1, which equals the NO_POSITION value returned when
                    // nothing is visible.
                    if (manager.findLastVisibleItemPosition() == manager.itemCount - 1) {
                        if (scrollingDown) {
                            // `hasNextPage == 1` sends one request guarded by `loading`; any other
                            // value tells the adapter to show its end footer instead.
                            if (userViewModel.getActivityPageInfo()?.hasNextPage == 1) {
                                if (!loading) {
                                    userViewModel.loadActivityUsers(true, false, detail.activity?.id!!)
                                    loading = true
                                }
                            } else {
                                groupAdapter?.refreshFooter(true)
                            }
                        }
                    }
                }
            }
        })
        groupAdapter?.setActivityDetail(detail)
        // Initial page request for this activity, sent with `true` as the first argument where the
        // pagination call above passes `false`; `!!` throws if the activity id is missing.
        userViewModel.loadActivityUsers(false, false, detail.activity?.id!!)

        // 购票
        val price = detail.price
        val buyTicketsButton = requireView().findViewById<TextView>(R.id.buy_tickets_button)
        // The button text and style are chosen as follows. A null price, or no ticket source,
        // gives the "not on sale" style. With `simulTicket == 1`, a missing min and max price also
        // gives "not on sale"; otherwise it shows "buy now". With a positive `thirdpartyTicket`,
        // the third-party prices are checked the same way, and a price shows "view tickets". Only
        // the two available branches set a click listener and force the button visible.
        if (price != null) {
            if (price.simulTicket != null && price.simulTicket == 1) {
                if (price.minPrice == null && price.maxPrice == null) {
                    buyTicketsButton.text = "暂无售卖"
                    buyTicketsButton.setTextColor(Color.WHITE)
                    buyTicketsButton.setBackgroundResource(R.drawable.bg_sell_out_login)
                } else {
                    buyTicketsButton.visibility = View.VISIBLE
                    buyTicketsButton.text = "立即购买"
                    buyTicketsButton.setTextColor(Color.WHITE)
                    buyTicketsButton.setBackgroundResource(R.drawable.bg_buy_ticket)
                    buyTicketsButton.setOnClickListener {
                        // The result is routed by the `ticketInfo` observer in `getViewModelList`.
                        ticketViewModel.loadTicketInfo(false, detail.activity!!.id!!)
                    }
                }
            } else {
                if (price.thirdpartyTicket > 0) {
                    if (price.thirdpartyMinPrice == null && price.thirdpartyMaxPrice == null) {
                        buyTicketsButton.text = "暂无售卖"
                        buyTicketsButton.setTextColor(Color.WHITE)
                        buyTicketsButton.setBackgroundResource(R.drawable.bg_sell_out_login)
                    } else {
                        buyTicketsButton.visibility = View.VISIBLE
                        buyTicketsButton.text = "查看购票"
                        buyTicketsButton.setTextColor(Color.parseColor("#FFED5167"))
                        buyTicketsButton.setBackgroundResource(R.drawable.bg_review_ticket)
                        buyTicketsButton.setOnClickListener {
                            ticketViewModel.loadTicketInfo(false, detail.activity!!.id!!)
                        }
                    }
                } else {
                    buyTicketsButton.text = "暂无售卖"
                    buyTicketsButton.setTextColor(Color.WHITE)
                    buyTicketsButton.setBackgroundResource(R.drawable.bg_sell_out_login)
                }
            }
        } else {
            buyTicketsButton.text = "暂无售卖"
            buyTicketsButton.setTextColor(Color.WHITE)
            buyTicketsButton.setBackgroundResource(R.drawable.bg_sell_out_login)
        }
    }

    /**
     * Reads only `followed`: 1 draws the followed icon on top of the text, and any other value
     * draws the plain icon.
     */
    private fun updateFollowIcon(activityDetail: ActivityDetail) {
        if (activityDetail.followed == 1) {
            requireView().findViewById<TextView>(R.id.collect_image).setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.ic_activity_collect_followed, 0, 0
            )
        } else {
            requireView().findViewById<TextView>(R.id.collect_image).setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.icon_activity_collect, 0, 0
            )
        }
    }

    /**
     * Stores the login user and group through `RcUserExtraSet` before starting the conversation.
     * The group id is passed both as the conversation target and in the bundle under `group_id`.
     */
    private fun startGroupConversation(group: Group) {
        val loginUser = LoginAccountPrefs.getUser()
        RcUserExtraSet.setGroupInfo(loginUser, group)

        val bundle = Bundle()
        bundle.putString("group_id", group.id)
        RongIM.getInstance().startConversation(
            activity, Conversation.ConversationType.GROUP, group.id, group.name, bundle
        )
    }


    /**
     * Creates the five view models, adds each to the returned list, and observes their live data
     * with this fragment as the lifecycle owner. `activityViewModel` is created last, but its
     * observers only fire on later emissions.
     */
    override fun getViewModelList(): List<EventViewModel>
        {
            val list = ArrayList<EventViewModel>()

            inviteViewModel = getViewModel(InviteViewModel::class.java)
            list.add(inviteViewModel)
            inviteViewModel.msg.observe(this, MsgObserver)
            inviteViewModel.error.observe(this, InviteErrorObserver)

            chatViewModel = getViewModel(GroupViewModel::class.java)
            list.add(chatViewModel)
            chatViewModel.groupInfo.observe(this, object: Observer<GroupInfo> {
                override fun onChanged(t: GroupInfo) {
                    // Replaces any cached groups with a one-element list holding the fetched
                    // group, so index 0 is what later chat clicks open. `!!` throws if no detail
                    // is stored.
                    activityDetail!!.groups = ArrayList<GroupInfo>().apply {
                        add(t)
                    }
                    startGroupConversation(activityDetail!!.groups!![0].group!!)
                }
            })
            chatViewModel.error.observe(this, ChatErrorObserver)

            userViewModel = getViewModel(ProfileViewModel::class.java)
            list.add(userViewModel)
            userViewModel.getActivityUsers().observe(this, object: Observer<List<UserItem>> {
                override fun onChanged(t: List<UserItem>) {
                    // Clearing `loading` here and in the error observer lets the next end-of-list
                    // scroll request another page.
                    loading = false
                    groupAdapter?.apply {
                        addUserItems(t)
                    }

                    // The elvis binds tighter than `>`, so a null adapter counts as 2. More than
                    // two items hides the empty layout: 3 items hides it, while 2 items, or no
                    // adapter, shows it.
                    if (groupAdapter?.itemCount ?: 2 > 2) {
                        requireView().findViewById<LinearLayout>(R.id.empty_followed_user_layout).visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.empty_followed_user_layout).visibility = View.VISIBLE
                    }
                }
            })
            userViewModel.getErrors().observe(this, object: Observer<ApiException> {
                override fun onChanged(t: ApiException) {
                    loading = false
                    ToastUtils.showToast(t.message.toString())
                }
            })

            ticketViewModel = getViewModel(BoxOfficeViewModel::class.java)
            list.add(ticketViewModel)
            ticketViewModel.ticketInfo.observe(this, object: Observer<TicketInfo> {
                override fun onChanged(t: TicketInfo) {
                    // Routing of the ticket result: with neither list it shows a toast; with only
                    // the first list it opens `TicketTradeActivity` with the info as an extra;
                    // with only third-party tickets, or both, it shows `TicketDialog`.
                    if (t.simulTickets.isNullOrEmpty() && t.thirdpartyTickets.isNullOrEmpty()) {
                        ToastUtils.showToast("暂无票务信息")
                    } else {
                        if (!t.simulTickets.isNullOrEmpty() && t.thirdpartyTickets.isNullOrEmpty()) {
                            Intent(getContext2(), TicketTradeActivity::class.java).run {
                                putExtra("ticket_info", t)
                                startActivity(this)
                            }
                        } else {
                            TicketDialog.newInstance(t).show(childFragmentManager, "ticket_dialog")
                        }
                    }
                }
            })
            ticketViewModel.error.observe(this, TicketErrorObserver)


            activityViewModel = getViewModel(ActivityViewModel::class.java)
            list.add(activityViewModel)

            activityViewModel.activityDetail.observe(this, object: Observer<ActivityDetail> {
                override fun onChanged(t: ActivityDetail) {
                    // A reloaded detail with distance 0.0 keeps the previous distance. For
                    // example, arguments with 2.3 and a response with 0.0 still show 2.3, while a
                    // response with 1.1 replaces it.
                    if (t.distance == 0.0) {
                        t.distance = activityDetail?.distance ?: 0.0
                    }
                    activityDetail = t
                    bindActivityDetail(t)
                }
            })

            activityViewModel.msg.observe(this, object: Observer<Msg> {
                override fun onChanged(t: Msg) {
                    ToastUtils.showToast(t.msg.toString())
                    // After a follow request reports back, the detail is reloaded with `true` as
                    // the first argument. The icon is redrawn at once from the locally flipped
                    // flag, before the reload's emission rebinds the views.
                    activityViewModel.loadActivityDetail(true, activityDetail?.activity?.id!!)
                    updateFollowIcon(activityDetail!!)
                }
            })

            activityViewModel.error.observe(this, ActivityErrorObserver)

            return list
        }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBehaviorStateChangeEvent(event: BehaviorStateChangeEvent) {
        // Code 0 shows the up arrow, code 1 shows the down arrow, and other codes leave the image
        // unchanged. `requireView()` throws IllegalStateException if an event arrives while no
        // view exists.
        when (event.code) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.drag_tips_image).setImageResource(R.drawable.ic_tips_arrow_up)
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.drag_tips_image).setImageResource(R.drawable.ic_tips_arrow_down)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with unregistration in `onDestroy`, so events can arrive
        // before `onCreateView` and after `onDestroyView`.
        EventBus.getDefault().register(this)
        arguments?.apply {
            // Seeds `activityDetail` from the arguments; its id drives the first load, and its
            // distance is the fallback used in the detail observer.
            activityDetail = getParcelable("ACTIVITY_DETAIL")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activity_detail, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null detail, a null activity, or a blank id only shows a toast, and no detail request
        // is made.
        if (activityDetail?.activity?.id.isNullOrBlank()) {
            ToastUtils.showToast("活动id缺失")
        } else {
            activityViewModel.loadActivityDetail(false, activityDetail?.activity?.id!!)
        }
    }

    companion object {
        /**
         * Accepts null; the fragment then reports the missing id when its view is created.
         */
        @JvmStatic
        fun newInstance(activityDetail: ActivityDetail?): ActivityDetailFragment {
            return ActivityDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("ACTIVITY_DETAIL", activityDetail)
                }
            }
        }
    }


    /**
     * Stateless singletons shared by every fragment instance; this one ignores invite messages.
     */
    private object MsgObserver: Observer<Msg> {
        override fun onChanged(t: Msg) {
        }
    }
    /**
     * Each error observer below shows the exception message as a toast and keeps no state.
     */
    private object InviteErrorObserver: Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }
    private object ChatErrorObserver: Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }
    private object TicketErrorObserver: Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }
    private object ActivityErrorObserver: Observer<ApiException> {
        override fun onChanged(t: ApiException) {
            ToastUtils.showToast(t.message.toString())
        }
    }
    /**
     * Installed when the activity's end time has passed; it only shows the "group chat closed"
     * toast.
     */
    private object ChatClosedClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            ToastUtils.showToast("来晚啦，活动群聊已关闭")
        }
    }
}
