/*
 * Renders the signed-in user's personal page: profile header, follow and fan stats, a strip of
 * followed activities, a recent-content card, a promo banner and an unused-ticket banner, plus a
 * toolbar menu for account actions. getViewModelList creates six view models and subscribes their
 * LiveData, with each observer writing one result into the views. loadData then fires every
 * request keyed by userId. Swipe-to-refresh, onResume and two EventBus events re-run all or part
 * of that work. userId is read from LoginAccountPrefs, and each selectedUser result overwrites
 * both the field and the stored user, so later requests and click handlers follow that user.
 */
package app.contribute.ranking

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.emoji.widget.EmojiTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jpush.android.api.JPushInterface
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.Action
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.OrderDetail
import com.fenlatro.simul.model.RecentContent
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.model.VersionInfo
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.activity.ArrivedActivityListActivity
import com.fenlatro.simul.view.activity.FollowedActivitiesActivity
import com.fenlatro.simul.view.common.IntactImageActivity
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.main.explore.ExploreActivityActivity
import com.fenlatro.simul.view.main.profile.FollowListActivity
import com.fenlatro.simul.view.main.profile.JoinUsActivity
import com.fenlatro.simul.view.main.profile.ProfileModifyActivity
import com.fenlatro.simul.view.main.profile.SuggestActivity
import com.fenlatro.simul.view.main.profile.SwitchAccountActivity
import com.fenlatro.simul.view.order.OrderListActivity
import com.fenlatro.simul.view.order.TicketDetailActivity
import com.fenlatro.simul.view.signin.BindWXActivity
import com.fenlatro.simul.view.signin.PrivacyPolicyActivity
import com.fenlatro.simul.view.user.FanListActivity
import com.fenlatro.simul.view.user.UserProfileActivity
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.util.BannerUtils
import de.hdodenhof.circleimageview.CircleImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import app.base.BaseAndroidXFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.event.TagChangeEvent
import app.event.WantGoActivityUpdateEvent
import app.activity.detail.ActivityAdapter
import app.share.dialog.SimulCountDialog
import app.share.dialog.VersionUpdateDialog
import app.share.dialog.WebShareDialog
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.ui.adapter.user.TicketBannerAdapter
import app.ui.tagpick.adapter.SimpleBannerAdapter
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.BannerViewModel
import app.viewmodel.LoginViewModel
import app.viewmodel.OrderViewModel
import app.viewmodel.ProfileViewModel
import app.viewmodel.ShareViewModel
import app.viewmodel.VersionViewModel
import io.rong.imkit.RongIM
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import androidx.core.content.ContextCompat

/**
 * The lateinit view model fields below are assigned only inside getViewModelList; reading any of
 * them before that has run throws UninitializedPropertyAccessException.
 */
class PersonalFragment : BaseAndroidXFragment() {
    private lateinit var userViewModel: ProfileViewModel
    private lateinit var bannerViewModel: BannerViewModel
    private lateinit var stViewModel: ShareViewModel
    private lateinit var versionViewModel: VersionViewModel
    private lateinit var accountViewModel: LoginViewModel
    private lateinit var orderViewModel: OrderViewModel
    /**
     * Id of the user whose page is shown. It is set in onCreate and onResume from
     * LoginAccountPrefs and by every selectedUser delivery. loadData, onResume and
     * updateUserInfoEvent null-assert it, so they throw while no user is stored.
     */
    private var userId: String? = null

    /**
     * An empty handler, so pressing the negative button only dismisses the dialog.
     */
    private val logoutCancelListener = DialogInterface.OnClickListener { _, i -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy. The @Subscribe methods therefore receive events
        // for the whole fragment lifetime, not only while its view exists.
        EventBus.getDefault().register(this)
        userId = LoginAccountPrefs.user?.id
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_person, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.tool_bar)!!.let {
            it.title = "个人中心"
            it.setTitleMarginStart(40)
            it.setNavigationIcon(null)
            it.inflateMenu(R.menu.menu_fragment_person)
            // Each branch just launches a screen or a request; none of them waits for a result
            // here.
            it.setOnMenuItemClickListener { item ->
                when (item!!.itemId) {
                    R.id.action_chan_account -> startActivity(
                        Intent(
                            activity,
                            SwitchAccountActivity::class.java
                        )
                    )
                    R.id.action_suggest -> startActivity(
                        Intent(
                            activity,
                            SuggestActivity::class.java
                        )
                    )
                    R.id.action_privacy -> startActivity(
                        Intent(
                            activity,
                            PrivacyPolicyActivity::class.java
                        )
                    )
                    R.id.action_join_us -> startActivity(
                        Intent(
                            activity,
                            JoinUsActivity::class.java
                        )
                    )
                    // The answer comes back through the versionInfo observer in getViewModelList,
                    // which shows either the update dialog or a toast.
                    R.id.action_update -> versionViewModel.checkVersion()
                    // Nothing is sent until the user confirms. The accountViewModel.msg observer
                    // below is the code on this screen that removes the current account, ends the
                    // chat and push sessions and opens MainActivity.
                    R.id.action_logout -> {
                        androidx.appcompat.app.AlertDialog.Builder(requireActivity()).let {
                            it.setTitle("确定退出账号？")
                            it.setNegativeButton("取消", logoutCancelListener)
                            it.setPositiveButton("确定", DialogInterface.OnClickListener { di, _ ->

                                accountViewModel.checkSession()

                            })
                            it.create().show()
                        }
                    }
                    // Same confirm-then-request pattern as the logout item. Cancelling uses
                    // unregisterCancelListener, declared at the end of the class.
                    R.id.action_unregister -> {
                        androidx.appcompat.app.AlertDialog.Builder(requireActivity()).let {
                            it.setTitle("确定注销此账号？")
                            it.setNegativeButton("取消", unregisterCancelListener)
                            it.setPositiveButton("确定", DialogInterface.OnClickListener { di, _ ->

                                accountViewModel.logout()
                            })
                            it.create().show()
                        }
                    }

                }
                // Every click is reported as unhandled, whether or not a branch above matched it.
                false
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let {
            it.setColorSchemeColors(
                Color.RED, Color.BLUE, Color.GREEN
            )

            // The spinner set here is cleared only by the selectedUser observer or by the
            // userViewModel.errors and accountViewModel.error observers. If none of them fires, it
            // keeps spinning.
            it.setOnRefreshListener {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                loadData()
            }
        }

        requireView().findViewById<Banner<*, *>>(R.id.banner_view).addBannerLifecycleObserver(this)
        // Example: with screenWidth 1080 and dp2px(30) returning 90, the width is 990 and the
        // height set below is 990 / 4 = 247 after integer division.
        val width: Int = (DimenUtils.screenWidth() - DensityUtils.dp2px(context, 30f))
        requireView().findViewById<Banner<*, *>>(R.id.banner_view).layoutParams = (RelativeLayout.LayoutParams(
            width,
            width / 4
        ))

        // Personal profile
        requireView().findViewById<TextView>(R.id.profile_text).setOnClickListener {
            // userId is read when the click happens, so it follows any change made later by the
            // selectedUser observer.
            UserProfileActivity.start(activity, userId)
        }

        requireView().findViewById<TextView>(R.id.order_text).setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    OrderListActivity::class.java
                )
            )
        }

        requireView().findViewById<TextView>(R.id.modify_profile_text).setOnClickListener {
            startActivity(Intent(
                activity,
                ProfileModifyActivity::class.java
            )
            )
        }

        // loadData reads every lateinit view model, so getViewModelList must already have assigned
        // them by this point.
        loadData()
    }

    override fun onResume() {
        super.onResume()

        // Re-reading the id lets a user stored in LoginAccountPrefs while this fragment was paused
        // take effect. Only the user item is reloaded here; the other sections wait for loadData.
        userId = LoginAccountPrefs.user?.id
        com.orhanobut.logger.Logger.d("userId=" + userId)
        // Throws when LoginAccountPrefs holds no user, because userId is null-asserted.
        userViewModel.loadUserItem(userId = userId!!)
    }

    /**
     * Fires every request the page needs without waiting for any of them. Each result lands in its
     * own observer from getViewModelList, so the sections fill in independently and in any order.
     * Every user-keyed call null-asserts userId.
     */
    private fun loadData() {
        com.orhanobut.logger.Logger.d("loadData--->" + isVisible)

        userViewModel.loadActions()
        userViewModel.loadRefreshResult()
        userViewModel.loadUserItem(userId = userId!!)
        userViewModel.loadStatus(userId!!)
        // The arguments false and "ALL" are passed through unchanged. The resulting list reaches
        // bindFollowedActivities through the getStatusActivities observer.
        userViewModel.loadStatusActivities(
            false,
            "ALL",
            userId!!
        )
        userViewModel.loadRecentContent(userId!!)
        // Results go to the bannerListData observer; a null or empty list hides the whole banner
        // block.
        bannerViewModel.loadBanners(true, "PERSONAL")
        // "NOTUSE" is the same status that the ticket banner click later passes to
        // TicketDetailActivity.
        orderViewModel.loadOrderList(false, userId!!, "NOTUSE")
    }

    /**
     * Builds the list of view models, assigns each to its lateinit field and subscribes its
     * LiveData, with the fragment itself as lifecycle owner. The returned list holds all six view
     * models.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        return mutableListOf<EventViewModel>().apply {
            stViewModel = getViewModel(ShareViewModel::class.java)
            add(stViewModel)
            // Share results and share errors are only logged; nothing on screen changes.
            stViewModel.shareMsg.observe(this@PersonalFragment, LogMsgObserver)
            stViewModel.error.observe(this@PersonalFragment, LogErrorObserver)

            // banner
            bannerViewModel = getViewModel(BannerViewModel::class.java)
            add(bannerViewModel)
            bannerViewModel.bannerListData.observe(
                this@PersonalFragment,
                object : Observer<List<BannerItem>?> {
                    override fun onChanged(t: List<BannerItem>?) {
                        // Null and empty both hide the banner block and show want_to_go_split.
                        // bindFollowedActivities also sets that divider, so whichever of the two
                        // results arrives last decides whether it is visible.
                        if (t.isNullOrEmpty()) {
                            requireView().findViewById<RelativeLayout>(R.id.banner_layout).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.want_to_go_split).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<RelativeLayout>(R.id.banner_layout).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.want_to_go_split).visibility = View.GONE
                            requireView().findViewById<Banner<Any, BannerAdapter<Any, *>>>(R.id.banner_view).let {
                                // A new adapter is set on every delivery. The cast lets the
                                // Any-typed banner accept the BannerItem adapter.
                                it.setAdapter(SimpleBannerAdapter(t) as BannerAdapter<Any, *>)
                                it.setLoopTime(5000L)
                                it.setBannerRound(DimenUtils.dp(8).toFloat())

                                // The circle indicator is created only when there is more than one
                                // item to page through.
                                if (t.size > 1) {
                                    it.indicator = (CircleIndicator(requireContext())).apply {
                                        setBackgroundResource(R.drawable.shape_indicator_bg)
                                    }
                                    it.setIndicatorSelectedColorRes(R.color.colorPrimary)
                                    it.setIndicatorNormalColorRes(R.color.gray_500)
                                    it.setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                                    it.setIndicatorMargins(IndicatorConfig.Margins(BannerUtils.dp2px(10F).toInt()))
                                    it.setIndicatorWidth(16, 18)
                                }

                                it.setOnBannerListener(object : OnBannerListener<Any> {
                                    override fun OnBannerClick(data: Any?, position: Int) {
                                        // Clicks whose data is not a BannerItem do nothing.
                                        if (data is BannerItem) {
                                            val navigation = data.navigation
                                            val bannerId = data.banner?.id
                                            // The view is recorded only when the banner has a
                                            // non-empty id, but navigation happens either way.
                                            if (!bannerId.isNullOrEmpty()) {
                                                stViewModel.recordShare(
                                                    bannerId,
                                                    "BANNER",
                                                    "VIEW",
                                                    null,
                                                    null
                                                )
                                            }
                                            NavigationRouter.navigate(activity, navigation)
                                        }
                                    }
                                })
                            }
                        }
                    }
                })
            bannerViewModel.errorData.observe(this@PersonalFragment, ToastErrorMsgObserver)


            versionViewModel = getViewModel(VersionViewModel::class.java)
            add(versionViewModel)
            versionViewModel.versionInfo.observe(
                this@PersonalFragment,
                object : Observer<VersionInfo> {
                    override fun onChanged(info: VersionInfo) {
                        // A missing needUpdate counts as 0, so only a positive value offers an
                        // update. Any other value shows the up-to-date toast, including after a
                        // manual check from the menu.
                        if ((info.needUpdate ?: 0) > 0) {
                            // The dialog needs a host activity; while the fragment is detached
                            // nothing is shown.
                            activity?.let {
                                VersionUpdateDialog.show(it, info)
                            }
                        } else {
                            ToastUtils.showToast("您的版本已经是最新版")
                        }
                    }
                })
            versionViewModel.error.observe(this@PersonalFragment, LogVersionErrorObserver)

            // User profile
            userViewModel = getViewModel(ProfileViewModel::class.java)
            add(userViewModel)
            userViewModel.selectedUser.observe(this@PersonalFragment, object : Observer<UserItem> {
                override fun onChanged(userItem: UserItem?) {
                    // Turning the spinner off here ends a swipe refresh started earlier.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

                    userId = userItem!!.user?.id// userId在初始化时可能为null, 在切换账号之后, userId变为当前账号id
                    LoginAccountPrefs.user = userItem.user // 切换账号后保证user是选中的user

                    bindUserHeader(userItem)
                    // The listener is replaced on every delivery, so the button always shares the
                    // latest user's page.
                    requireView().findViewById<Button>(R.id.share_live_life_button)?.setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Calling toString on a null-safe chain yields the text "null", so a
                            // missing site URL or avatar reaches the dialog as that word instead
                            // of throwing.
                            val shareUrl = userItem.navigationSuite?.liveLiftNavi?.siteUrl.toString()
                            val title = "@${userItem.user?.nickname}的现场人生"
                            val img = userItem.user?.avatarUrl().toString()
                            WebShareDialog.newInstance(shareUrl, title, img)
                                .show(childFragmentManager, "share_live_life")
                        }
                    })

                }
            })

            userViewModel.recentContent.observe(this@PersonalFragment, object : Observer<RecentContent> {
                override fun onChanged(recentContent: RecentContent?) {
                    // Throws on a null delivery. The template type selects one of three layouts;
                    // an unknown or missing type hides all three texts.
                    val tempType = recentContent!!.template?.type
                    when (tempType) {
                        "livelifeEntryTemplate01" -> {
                            requireView().findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.title_text).text = recentContent.view?.title

                            requireView().findViewById<TextView>(R.id.unit_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.unit_text).text = recentContent.view?.subTitle

                            requireView().findViewById<TextView>(R.id.count_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.count_text).text = recentContent.view?.content

                            requireView().findViewById<Button>(R.id.to_publish_button).text = "查看我的现场人生"

                            // The string is "W x H" with W = screenWidth - dp(30) and H = dp(95) *
                            // W / dp(345). Example: screenWidth 1080, dp(30) = 90, dp(95) = 285
                            // and dp(345) = 1035 give W = 990 and H = 282150 / 1035 = 272, so
                            // "990x272".
                            val imgSize: String = DimenUtils.screenWidth()
                                .minus(DimenUtils.dp(30))
                                .toString() + "x" + DimenUtils.dp(95)
                                .times((DimenUtils.screenWidth().minus(DimenUtils.dp(30))))
                                .div(DimenUtils.dp(345))
                                .toString()

                            // Throws when the view or its thumbnail URL is missing. The same size
                            // string fills two argument positions, followed by "10x10".
                            val imgUrl = buildThumbnailUrl(
                                recentContent.view?.thumbnail?.url!!,
                                imgSize,
                                imgSize,
                                "10x10"
                            )
                            Picasso.get().load(imgUrl).into(requireView().findViewById<ImageView>(R.id.thumbnail_image))

                            // Only this template makes the card clickable; the click navigates to
                            // the content's own navigation target.
                            requireView().findViewById<CardView>(R.id.recent_content_layout).setOnClickListener(object :
                                View.OnClickListener {
                                override fun onClick(v: View?) {
                                    NavigationRouter.navigate(activity, recentContent.navigationSuite?.navigation)
                                }

                            })
                        }
                        "livelifeEntryTemplate02" -> {
                            // Same fields and thumbnail as template 01, but no card listener is
                            // set here. A listener set by an earlier template 01 delivery stays
                            // attached.
                            requireView().findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.title_text).text = recentContent.view?.title

                            requireView().findViewById<TextView>(R.id.unit_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.unit_text).text = recentContent.view?.subTitle

                            requireView().findViewById<TextView>(R.id.count_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.count_text).text = recentContent.view?.content

                            requireView().findViewById<Button>(R.id.to_publish_button).text = "查看我的现场人生"

                            val imgSize: String = DimenUtils.screenWidth()
                                .minus(DimenUtils.dp(30))
                                .toString() + "x" + DimenUtils.dp(95)
                                .times((DimenUtils.screenWidth().minus(DimenUtils.dp(30))))
                                .div(DimenUtils.dp(345))
                                .toString()

                            val imgUrl = buildThumbnailUrl(
                                recentContent.view?.thumbnail?.url!!,
                                imgSize,
                                imgSize,
                                "10x10"
                            )
                            Picasso.get().load(imgUrl).into(requireView().findViewById<ImageView>(R.id.thumbnail_image))
                        }
                        "livelifeEntryTemplate03" -> {
                            // Shows only the title; the unit and count texts are hidden.
                            requireView().findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.title_text).text = recentContent.view?.title

                            requireView().findViewById<TextView>(R.id.unit_text).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.count_text).visibility = View.GONE

                            requireView().findViewById<Button>(R.id.to_publish_button).text = "查看我的现场人生"

                            val imgSize: String = DimenUtils.screenWidth()
                                .minus(DimenUtils.dp(30))
                                .toString() + "x" + DimenUtils.dp(95)
                                .times((DimenUtils.screenWidth().minus(DimenUtils.dp(30))))
                                .div(DimenUtils.dp(345))
                                .toString()

                            val imgUrl = buildThumbnailUrl(
                                recentContent.view?.thumbnail?.url!!,
                                imgSize,
                                imgSize,
                                "10x10"
                            )
                            Picasso.get().load(imgUrl).into(requireView().findViewById<ImageView>(R.id.thumbnail_image))
                        }
                        else -> {
                            // Only the three texts are hidden. The thumbnail, the button text and
                            // any card listener keep whatever an earlier delivery set.
                            requireView().findViewById<TextView>(R.id.title_text).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.unit_text).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.count_text).visibility = View.GONE
                        }
                    }
                }
            })

            userViewModel.statusStats.observe(this@PersonalFragment, object : Observer<St> {
                override fun onChanged(status: St?) {
                    // Throws on a null delivery.
                    bindStats(status!!)
                }
            })

            userViewModel.getStatusActivities().observe(this@PersonalFragment, object : Observer<List<ActivityDetail>> {
                override fun onChanged(followedActivityBucket: List<ActivityDetail>?) {
                    // The cast passes the LiveData's own list object, so placeholders appended by
                    // bindFollowedActivities go into that same list.
                    bindFollowedActivities(followedActivityBucket!! as MutableList<ActivityDetail>)
                }
            })

            userViewModel.refreshResult.observe(this@PersonalFragment, object : Observer<Msg> {
                override fun onChanged(t: Msg?) {
                    // Throws on a null Msg. A true result hides the WeChat-binding tip, and false
                    // shows it.
                    if (t!!.result) {
                        requireView().findViewById<LinearLayout>(R.id.bindWeChatTips)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.bindWeChatTips)?.visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.bindWeChatTips)?.setOnClickListener {
                            // The Action is attached under the extra key "action" when
                            // BindWXActivity is started.
                            val action = Action("BindWx", true)
                            val intent = Intent(activity, BindWXActivity::class.java)
                            intent.putExtra("action", action)
                            startActivity(intent)
                        }
                    }
                }
            })

            userViewModel.errors.observe(this@PersonalFragment, object : Observer<ApiException?> {

                override fun onChanged(apiException: ApiException?) {
                    // The error path also stops any swipe-refresh spinner before showing the
                    // message.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    ToastUtils.showToast(apiException!!.message.toString())
                }
            })

            orderViewModel = getViewModel(OrderViewModel::class.java)
            add (orderViewModel)
            orderViewModel.orders.observe(this@PersonalFragment, object : Observer<List<OrderDetail>?>{
                override fun onChanged(t: List<OrderDetail>?) {
                    if (t.isNullOrEmpty()) {
                        requireView().findViewById<RelativeLayout>(R.id.ticket_banner_layout)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<RelativeLayout>(R.id.ticket_banner_layout)?.visibility = View.VISIBLE
                        // The existing params are copied into LinearLayout params, and then the
                        // size and centering are overridden.
                        val param = LinearLayout.LayoutParams(requireView().findViewById<RelativeLayout>(R.id.ticket_banner_layout).layoutParams)
                        // Example: screenWidth 1080 with dp(20) = 60 gives a width of 1020.
                        param.width = DimenUtils.screenWidth()
                            .minus(DimenUtils.dp(20))
                        // Height is dp(80) * width / dp(345). With dp(80) = 240 and dp(345) =
                        // 1035, a width of 1020 gives 244800 / 1035 = 236.
                        param.height = DimenUtils.dp(80)
                            .times((DimenUtils.screenWidth()
                            .minus(DimenUtils.dp(20))))
                            .div(DimenUtils.dp(345))
                        param.gravity = Gravity.CENTER_HORIZONTAL
                        requireView().findViewById<RelativeLayout>(R.id.ticket_banner_layout).layoutParams = param

                        requireView().findViewById<Banner<Any, BannerAdapter<Any, *>>>(R.id.ticket_banner_view)?.let {
                            // t cannot be null here, because the null-or-empty case returned to
                            // the branch above.
                            it.setAdapter(TicketBannerAdapter(t!!) as BannerAdapter<Any, *>)
                            it.setLoopTime(5000L)
                            it.setBannerRound(DensityUtils.dp2px(context, 8.0f).toFloat())

                            // As with the promo banner, the indicator is added only for two or
                            // more orders.
                            if (t.size > 1) {
                                it.indicator = (CircleIndicator(requireContext())).apply {
                                    setBackgroundResource(R.drawable.shape_indicator_bg)
                                }
                                it.setIndicatorSelectedColorRes(R.color.colorPrimary)
                                it.setIndicatorNormalColorRes(R.color.gray_500)
                                it.setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                                it.setIndicatorMargins(IndicatorConfig.Margins(BannerUtils.dp2px(10F).toInt()))
                                it.setIndicatorWidth(16, 18)
                            }

                            it.setOnBannerListener(object : OnBannerListener<Any> {
                                override fun OnBannerClick(data: Any?, position: Int) {
                                    if (data is OrderDetail) {
                                            // The order is cast to Parcelable for the extra. The
                                            // status "NOTUSE" matches the filter used in loadData.
                                            startActivity(Intent(context, TicketDetailActivity::class.java).putExtra("order_detail", data as Parcelable)
                                                .putExtra("status", "NOTUSE"))
                                    }
                                }
                            })
                        }
                    }
                }

            })
            orderViewModel.error.observe(this@PersonalFragment, ToastErrorObserver)

            accountViewModel = getViewModel(LoginViewModel::class.java)
            add(accountViewModel)
            // Throws on a null Msg. Otherwise it tears down the local session for the account
            // stored under current_login.
            accountViewModel.msg.observe(this@PersonalFragment, object : Observer<Msg?> {
                override fun onChanged(msg: Msg?) {
                    ToastUtils.showToast(msg!!.msg.toString())

                    // Each stored account whose id equals the current_login value is dropped from
                    // the list, along with its own key and the current_login key.
                    val accounts = LoginAccountPrefs.getUsers("login_account")
                    val iterator = accounts.iterator()
                    while (iterator.hasNext()) {
                        val user = iterator.next()
                        if (user.id == LoginAccountPrefs.getString("current_login")) {
                            // Removing through the iterator lets the list shrink during the loop
                            // without a ConcurrentModificationException.
                            iterator.remove()
                            LoginAccountPrefs.remove(user.id!!)
                            LoginAccountPrefs.remove("current_login")
                        }
                    }

                    // Writes the pruned list back, so any other saved accounts remain available.
                    LoginAccountPrefs.putUsers("login_account", accounts)

                    // Local data is cleared first, then the chat session is logged out and push is
                    // stopped, its alias deleted and its notifications cleared, all before
                    // MainActivity is opened.
                    SimulDataPrefs.remove()
                    RongIM.getInstance().logout()
                    JPushInterface.stopPush(SimulApp.context)
                    JPushInterface.deleteAlias(SimulApp.context, 8002)
                    JPushInterface.clearAllNotifications(SimulApp.context)

                    val intent = Intent(activity, MainActivity::class.java)
                    startActivity(intent)

                }
            })

            accountViewModel.error.observe(this@PersonalFragment, object : Observer<ApiException?> {

                override fun onChanged(apiException: ApiException?) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    // Shows "code : message"; for example, code 500 and message "timeout" become
                    // "500 : timeout".
                    ToastUtils.showToast(apiException!!.code.toString() + " : " + apiException.message)
                }
            })
        }
    }

    /**
     * Fills the name, VIP mark, sex and relationship icons and the avatar from one UserItem. It
     * also rebinds the publish button and avatar clicks to that item.
     */
    fun bindUserHeader(userItem: UserItem) {

        requireView().findViewById<Button>(R.id.to_publish_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button does nothing when the item carries no liveLiftNavi.
                if (userItem.navigationSuite?.liveLiftNavi != null) {
                    NavigationRouter.navigate(activity, userItem.navigationSuite?.liveLiftNavi)
                }
            }

        })

        requireView().findViewById<EmojiTextView>(R.id.nameText).text = (userItem.user?.nickname)

        // Only vipLevel 2 gets the V drawable and, when non-blank, the VIP title. Every other
        // level clears the drawables so a previous VIP mark does not linger.
        if (userItem.user?.vipLevel == 2) {
            requireView().findViewById<EmojiTextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_v,
                0
            )

            if (userItem.user?.vipTitle.isNullOrBlank()) {
                requireView().findViewById<TextView>(R.id.vipTitleText).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.vipTitleText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.vipTitleText).text =
                    (userItem.user?.vipTitle)
            }
        } else {
            requireView().findViewById<EmojiTextView>(R.id.nameText).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )

            requireView().findViewById<TextView>(R.id.vipTitleText).visibility = View.GONE
        }

        // Sex values 1, 2 and 3 each show an icon, which is the colored variant only when sexLight
        // is 1 and gray otherwise. Any other value, including null, hides the icon.
        val sexValue = userItem.user?.sex
        val sexLightValue = userItem.user?.sexLight
        when (sexValue) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                if (sexLightValue == 1) {
                    requireView().findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.st_user_male_new)
                } else {
                    requireView().findViewById<ImageView>(R.id.sex_image)
                        .setImageResource(R.drawable.st_user_male_gray_new)
                }
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                if (sexLightValue == 1) {
                    requireView().findViewById<ImageView>(R.id.sex_image).setImageResource(R.drawable.st_user_girl_new)
                } else {
                    requireView().findViewById<ImageView>(R.id.sex_image)
                        .setImageResource(R.drawable.st_user_girl_gray_new)
                }
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.sex_image).visibility = View.VISIBLE
                if (sexLightValue == 1) {
                    requireView().findViewById<ImageView>(R.id.sex_image)
                        .setImageResource(R.drawable.st_user_transgender_new)
                } else {
                    requireView().findViewById<ImageView>(R.id.sex_image)
                        .setImageResource(R.drawable.st_user_transgender_gray_new)
                }
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.sex_image).visibility = View.GONE
            }
        }

        // A love value of 1 or 2 picks one of two icons; anything else, including null, hides the
        // icon.
        val love = userItem.user?.love
        when (love) {
            1 -> {
                requireView().findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.st_user_single)
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.love_image).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.love_image).setImageResource(R.drawable.st_user_loved)
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.love_image).visibility = View.GONE
            }
        }

        // Example: if dp(60) is 180, the size is "180x180", and it is passed as both dimensions.
        val size = DimenUtils.dp(60).toString() + "x" + DimenUtils.dp(60)
        // Throws when the user or its avatar URL is null, because of the non-null assertion.
        Picasso.get().load(
                buildThumbnailUrl(userItem.user?.avatarUrl()!!, size, size)
            )
            .into(requireView().findViewById<CircleImageView>(R.id.avatarImage))
        // Opens the full avatar image, passing the URL under the extra key "image_url".
        requireView().findViewById<CircleImageView>(R.id.avatarImage).setOnClickListener {
            startActivity(
                Intent(context, IntactImageActivity::class.java).putExtra(
                    "image_url",
                    userItem.user?.avatarUrl()
                )
            )
        }
    }

    /**
     * Writes the counts and binds the click handlers. Each launcher reads userId when clicked and
     * takes its count from this delivery.
     */
    fun bindStats(status: St) {
        requireView().findViewById<TextView>(R.id.follower_text).let {
            it.text = "关注 " + status.followCount
        }

        requireView().findViewById<TextView>(R.id.follower_text).setOnClickListener {
            activity?.let {
                FollowListActivity.Launcher.start(it, userId, status.followCount)
            }
        }

        requireView().findViewById<TextView>(R.id.followed_text).let {
            it.text = "粉丝 " + status.fansCount
        }

        requireView().findViewById<TextView>(R.id.followed_text).setOnClickListener {
            activity?.let {
                FanListActivity.start(it, userId, status.fansCount)
            }
        }

        requireView().findViewById<TextView>(R.id.arrivedActivityCountText).let {
            it.text = status.participateActivityCount.toString()
        }

        requireView().findViewById<LinearLayout>(R.id.arrivedActivityLayout).let {
            it.setOnClickListener {
                ArrivedActivityListActivity.start(activity, userId, status.participateActivityCount)
            }
        }

        requireView().findViewById<TextView>(R.id.simuledCountText).apply {
            text = status.simuledVal.toString()
        }

        requireView().findViewById<LinearLayout>(R.id.simuledValLayout).setOnClickListener {
            // The dialog gets the simuled value from this delivery together with the flag true.
            SimulCountDialog.newInstance(status.simuledVal, true)
                .show(childFragmentManager, "simuled_dialog")
        }
    }

    /**
     * Pads the list with ActivityDetail(false, false) placeholders so the strip never has fewer
     * than two entries. Examples: 0 items become 1 placeholder with the tips shown; 1 item becomes
     * 2 entries with the tips shown; 2 items show the tips; 3 or more hide them. The divider and
     * the "more" link are set accordingly.
     */
    private fun bindFollowedActivities(followedActivityBucket: MutableList<ActivityDetail>) {
        if (followedActivityBucket.isEmpty()) {
            requireView().findViewById<TextView>(R.id.moreFollowedActivity).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.followedActivityTips).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.want_to_go_split).visibility = View.GONE
            // An empty list gets a single placeholder, and the "more" link stays hidden.
            followedActivityBucket.add(ActivityDetail (false, false))

        } else {
            requireView().findViewById<View>(R.id.want_to_go_split).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.moreFollowedActivity).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.moreFollowedActivity)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Falls back to the stored user id when the field is still null.
                        FollowedActivitiesActivity.start(
                            activity,
                            if (userId != null) userId else LoginAccountPrefs.user?.id
                        )
                    }

                })

            if (followedActivityBucket.size < 2) {
                requireView().findViewById<TextView>(R.id.followedActivityTips).visibility = View.VISIBLE
                followedActivityBucket.add(ActivityDetail (false, false))

            } else if (followedActivityBucket.size == 2) {
                requireView().findViewById<TextView>(R.id.followedActivityTips).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.followedActivityTips).visibility = View.GONE
            }
        }
        // A new layout manager is set on every call.
        requireView().findViewById<RecyclerView>(R.id.followedActivityRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.followedActivityRecyclerView).let {
            // Adds the divider only once, so repeated refreshes do not stack spacing.
            if (it.itemDecorationCount == 0) {
                val itemDecoration = DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
                itemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_horizontal_space_16)!!)
                requireView().findViewById<RecyclerView>(R.id.followedActivityRecyclerView).addItemDecoration(itemDecoration)
            }
        }
        // A new adapter is built on every call and receives the padded list.
        val activityAdapter = ActivityAdapter(
            requireContext(),
            object : ActivityAdapter.OnActivityClickListener {
                override fun onItemClick(position: Int, activity: ActivityDetail?) {
                    // A click that reports no activity opens the explore screen; any other click
                    // opens that activity's detail.
                    if (activity == null) {
                        startActivity(
                            Intent(
                                getActivity(),
                                ExploreActivityActivity::class.java
                            )
                        )
                    } else {
                        ActivityDetailActivity.start(getActivity(), activity.activity?.id, null)
                    }
                }
            })
        requireView().findViewById<RecyclerView>(R.id.followedActivityRecyclerView).adapter = activityAdapter
        activityAdapter.addItems(followedActivityBucket)
    }

    /**
     * Delivered on the main thread. It reloads only the user item and throws while userId is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateUserInfoEvent(event: TagChangeEvent) {
        userViewModel.loadUserItem(userId = userId!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateWantGoActivityEvent(event: WantGoActivityUpdateEvent) {
        // This local userId shadows the field and falls back to the stored user, but it is still
        // null-asserted below.
        val userId = if (userId != null) {
            userId
        } else {
            LoginAccountPrefs.user?.id
        }

        userViewModel.loadStatusActivities(
            false,
            "ALL",
            userId!!
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops event delivery, matching the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Although it is declared after the methods, this property is initialized during construction,
     * before any dialog can use it.
     */
    private val unregisterCancelListener = DialogInterface.OnClickListener { _, _ -> }
}
