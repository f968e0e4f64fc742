/*
 * Drives the home feed screen: it loads banners, two activity cards, nearby users and the user's
 * selected tags through three view models, and redraws each section as its LiveData emits.
 * refreshData starts the banner, activity and user loads when the view is created and on
 * pull-to-refresh. When the user items arrive, either a RefreshEvent is posted (tabs already
 * exist) or the tags are loaded, and that load rebuilds the tab pager. The fragment also owns one
 * VideoView that plays a link's audio: EventBus events start, pause or switch the link, and the
 * player's state listener keeps the bottom bar and a SimulDataPrefs flag keyed by link id in step.
 * EventBus registration in onCreate and unregistration in onDestroy bracket all of this, and most
 * click targets open SignInActivity instead when no valid login is stored.
 */
package app.moment.feed

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.event.LinkClickEvent
import app.event.MomentMuteEvent
import app.event.MomentPlayEvent
import app.event.MomentStopPlayEvent
import app.event.RefreshEvent
import app.event.TagChangeEvent
import app.ui.tagpick.adapter.BannerImageAdapter
import app.ui.tagpick.adapter.ImageStripAdapter
import app.ui.tagpick.adapter.TagFragmentPagerAdapter
import app.ui.tagpick.adapter.UserAvatarAdapter
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.viewmodel.BannerViewModel
import app.viewmodel.HomeViewModel
import app.viewmodel.ProfileViewModel
import app.widget.AppBarStateChangeListener as AppBarStateListener
import com.dueeeke.videoplayer.player.AbstractPlayer
import com.dueeeke.videoplayer.player.VideoView
import com.dueeeke.videoplayer.player.VideoViewManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.model.Link
import com.fenlatro.simul.model.SelectTag
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.UserItem
import com.fenlatro.simul.view.main.explore.ExploreActivityActivity
import com.fenlatro.simul.view.main.explore.ExploreSearchActivity
import com.fenlatro.simul.view.nearby.NearbyMapActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.util.BannerUtils
import app.util.log.Logger2
import kotlinx.android.synthetic.main.fragment_index.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IndexFragment : BaseAndroidXFragment() {

    private lateinit var userViewModel: ProfileViewModel
    private lateinit var bannerViewModel: BannerViewModel
    private lateinit var indexViewModel: HomeViewModel
    private lateinit var activityCoverAdapter1: ImageStripAdapter
    private lateinit var activityCoverAdapter2: ImageStripAdapter
    private var tabAdapter: TagFragmentPagerAdapter? = null
    private lateinit var sceneUserItemAdapter: UserAvatarAdapter
    /**
     * Link whose audio is loaded in videoView, or null when nothing is loaded; its id keys the
     * SimulDataPrefs playing/paused flag that the state listener writes and releaseMusic or a link
     * switch removes.
     */
    private var currentLink: Link? = null
    /**
     * The play/pause intent as toggled by the music bar and MomentPlayEvent, kept apart from
     * videoView.isPlaying; the same-link toggle in linkClickEvent changes the player without
     * touching this flag.
     */
    private var isMomentPlaying: Boolean = false
    /**
     * Created in onCreate and reused for every link: releaseMusic releases it, and a later
     * setUrl/start loads the next link into the same instance.
     */
    private var videoView: VideoView<AbstractPlayer>? = null
    private val mContext get() = getContext2()


    /**
     * Tears down playback in a fixed order: the prefs entry is removed while currentLink is still
     * set, then the link and flag are cleared, the player released and the bar hidden. The
     * music_layout null check matters because this also runs from onDestroy, when synthetic view
     * lookups no longer find the view.
     */
    private fun releaseMusic() {
        currentLink?.apply {
            // Throws if the loaded link has no id.
            SimulDataPrefs.remove(id!!)
            currentLink = null
        }
        isMomentPlaying = false
        videoView?.release()
        if (music_layout != null) {
            music_layout.visibility = View.GONE
        }
    }

    /**
     * Rebuilds tabs and pager from scratch on each tag emission; each tab carries its SelectTag as
     * its tag object.
     */
    private fun setupTabs(tabData: List<SelectTag>) {
        tab_layout.removeAllTabs()
        tabData.forEach { topicBean ->
            tab_layout.newTab().apply {
                text = topicBean.tag?.name
                setTag(topicBean)
                tab_layout.addTab(this)
            }
        }
        // The pager gets the tags in the same order as the tabs, so tab position equals page
        // index; a SelectTag whose tag is null throws here.
        tabAdapter = TagFragmentPagerAdapter(childFragmentManager, tabData.map {
            it.tag!!
        } as MutableList<Tag>)
        view_pager.adapter = tabAdapter
        // Old listeners are cleared before new ones are added, so repeated setupTabs calls do not
        // stack duplicate listeners on the pager or the tab layout.
        view_pager.clearOnPageChangeListeners()
        view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        tab_layout.clearOnTabSelectedListeners()
        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The selected tab gets a styled TextView as its custom view, and onTabUnselected
                // removes it, so only the selected tab shows the styled title.
                if (tab.customView == null) {
                    val tabTitle = TextView(activity)
                    tabTitle.setTextAppearance(mContext, R.style.TabLayoutTextStyle)
                    tabTitle.text = tab.text
                    tab.customView = tabTitle
                }
                view_pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.customView = null
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // Adding the first tab to an empty TabLayout selects it before the listener above exists,
        // so tab 0 is styled here by hand; the selectTab call below then lands on an already
        // selected tab and only reaches onTabReselected, which does nothing.
        val tab0 = tab_layout.getTabAt(0)
        if (tab0 != null && tab0.customView == null) {
            val tabTitle = TextView(activity)
            tabTitle.setTextAppearance(mContext, R.style.TabLayoutTextStyle)
            tabTitle.text = tab0.text
            tab0.customView = tabTitle
        }
        tab_layout.selectTab(tab_layout.getTabAt(0))
    }

    /**
     * False when no player exists.
     */
    private fun isVideoPlaying() = videoView?.isPlaying ?: false


    /**
     * The spinner is turned off only by the userItems or error observers of indexViewModel; banner
     * results do not clear it.
     */
    private fun refreshData() {
        swipe_refresh_layout.isRefreshing = true
        bannerViewModel.loadBanners(true, "RECOMMEND")
        indexViewModel.loadIndexActivities()
        indexViewModel.loadUserItems()
    }

    private fun refreshUserData() {
        userViewModel.loadSelectTags()
    }

    /**
     * Creates the three view models, adds each to the returned list and attaches every observer
     * with this fragment as lifecycle owner, so callbacks stop once it is destroyed.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        return mutableListOf<EventViewModel>().apply {
            indexViewModel = getViewModel(HomeViewModel::class.java).apply {
                add(this)
            }
            indexViewModel.indexActivities.observe(this@IndexFragment) {
                // Two or more activities fill both cards and any beyond the second are ignored;
                // exactly one fills the first card; an empty list leaves both default images in
                // place.
                if (it.size >= 2) {
                    title1_text.text = it[0].title
                    content1_text.text = it[0].content
                    default_activity_image1.visibility = View.GONE
                    recycler_view1.visibility = View.VISIBLE
                    recycler_view1.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                    activityCoverAdapter1 = ImageStripAdapter(mContext, object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                                startActivity(Intent(mContext, ExploreActivityActivity::class.java))
                            } else {
                                startActivity(Intent(context, SignInActivity::class.java))
                            }
                        }
                    })
                    recycler_view1.adapter = activityCoverAdapter1
                    // At most three thumbnails are shown: five thumbnails give the first three,
                    // two give both, and a null or empty list leaves the new adapter without data.
                    if (!it[0].thumbnails.isNullOrEmpty()) {
                        if ((it[0].thumbnails?.size ?: 0) > 3) {
                            activityCoverAdapter1.setData((it[0].thumbnails?.take(3))!!)
                        } else {
                            activityCoverAdapter1.setData(it[0].thumbnails!!)
                        }
                    }

                    title2_text.text = it[1].title
                    content2_text.text = it[1].content
                    default_activity_image2.visibility = View.GONE
                    recycler_view2.visibility = View.VISIBLE
                    recycler_view2.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                    // The second card opens ExploreActivityActivity with "simul_ticket" = 1, like
                    // activity_sale_by_simul_layout; the first card opens it with no extra, like
                    // activity_online_by_latest_layout.
                    activityCoverAdapter2 = ImageStripAdapter(mContext, object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                                startActivity(Intent(mContext, ExploreActivityActivity::class.java).putExtra("simul_ticket", 1))
                            } else {
                                startActivity(Intent(context, SignInActivity::class.java))
                            }
                        }

                    })
                    recycler_view2.adapter = activityCoverAdapter2
                    if (!it[1].thumbnails.isNullOrEmpty()) {
                        if ((it[1].thumbnails?.size ?: 0) > 3) {
                            activityCoverAdapter2.setData((it[1].thumbnails?.take(3))!!)
                        } else {
                            activityCoverAdapter2.setData(it[1].thumbnails!!)
                        }
                    }
                } else if (it.size == 1) {
                    title1_text.text = it[0].title
                    content1_text.text = it[0].content
                    default_activity_image1.visibility = View.GONE
                    recycler_view1.visibility = View.VISIBLE
                    recycler_view1.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                    activityCoverAdapter1 = ImageStripAdapter(mContext, object : ImageStripAdapter.OnItemClickListener {
                        override fun onItemClick() {
                            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                                startActivity(Intent(mContext, ExploreActivityActivity::class.java))
                            } else {
                                startActivity(Intent(context, SignInActivity::class.java))
                            }
                        }
                    })
                    recycler_view1.adapter = activityCoverAdapter1
                    if (!it[0].thumbnails.isNullOrEmpty()) {
                        if ((it[0].thumbnails?.size ?: 0) > 3) {
                            activityCoverAdapter1.setData((it[0].thumbnails?.take(3))!!)
                        } else {
                            activityCoverAdapter1.setData(it[0].thumbnails!!)
                        }
                    }
                }

            }
            // Arrival of user items is treated as the end of a refresh, so the spinner stops here.
            indexViewModel.userItems.observe(this@IndexFragment) {
                if (swipe_refresh_layout.isRefreshing) {
                    swipe_refresh_layout.isRefreshing = false
                }
                // With tabs already built, RefreshEvent(0, null) is posted to subscribers; on the
                // first pass there are no tabs, so the tags are loaded and their observer calls
                // setupTabs.
                if (tab_layout.tabCount != 0) {
                    EventBus.getDefault().post(RefreshEvent(0, null))
                } else {
                    refreshUserData()
                }
                if (it == null || it.isEmpty()) {
                    // INVISIBLE keeps the list's space in the layout, and the empty list itself
                    // becomes a click target for the nearby map.
                    nearby_user_recycler_view.visibility = View.INVISIBLE
                    nearby_user_recycler_view.setOnClickListener {
                        if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                            startActivity(Intent(context, NearbyMapActivity::class.java))
                        } else {
                            startActivity(Intent(context, SignInActivity::class.java))
                        }
                    }
                } else {
                    nearby_user_recycler_view.visibility = View.VISIBLE
                    nearby_user_recycler_view.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
                    // A new adapter is built on each emission; every avatar click leads to the
                    // same destination whatever user or position is clicked.
                    sceneUserItemAdapter = UserAvatarAdapter(mContext, object : UserAvatarAdapter.OnUserClickListener {
                        override fun onUserClick(user: UserItem, position: Int) {
                            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                                startActivity(Intent(context, NearbyMapActivity::class.java))
                            } else {
                                startActivity(Intent(context, SignInActivity::class.java))
                            }
                        }
                    })
                    nearby_user_recycler_view.adapter = sceneUserItemAdapter
                    sceneUserItemAdapter.setUsers(it)
                }
            }
            // Errors stop the spinner and show the message as a toast.
            indexViewModel.error.observe(this@IndexFragment) {
                if (swipe_refresh_layout.isRefreshing) {
                    swipe_refresh_layout.isRefreshing = false
                }
                ToastUtils.showToast("${it.message}")
            }
            userViewModel = getViewModel(ProfileViewModel::class.java).also {
                add(it)
            }
            userViewModel.getSelectTags().observe(this@IndexFragment) {
                setupTabs(it)
            }
            userViewModel.errors.observe(this@IndexFragment) {
                // Errors with code 40409 produce no toast; all other codes do.
                if (it.code != 40409) {
                    ToastUtils.showToast("${it.message}")
                }
            }
            bannerViewModel = getViewModel(BannerViewModel::class.java).also {
                add(it)
            }
            bannerViewModel.bannerListData.observe(this@IndexFragment) {
                // A non-empty list replaces the placeholder and loops every 5000 ms; the circle
                // indicator is only added when there are at least two banners.
                if (!it.isNullOrEmpty()) {
                    default_banner_image.visibility = View.GONE
                    banner_view.visibility = View.VISIBLE
                    (banner_view as com.youth.banner.Banner<BannerItem, BannerImageAdapter>).setAdapter(BannerImageAdapter(it))
                    banner_view.setLoopTime(5000)
                    //指示器
                    if (it.size > 1) {
                        banner_view.setIndicator(CircleIndicator(mContext))
                        banner_view.setIndicatorSelectedColorRes(R.color.text_tag)
                        banner_view.setIndicatorNormalColorRes(R.color.normal)
                        banner_view.setIndicatorGravity(IndicatorConfig.Direction.CENTER)
                        banner_view.setIndicatorMargins(IndicatorConfig.Margins(BannerUtils.dp2px(38f).toInt()))
                        banner_view.setIndicatorWidth(16, 17)
                    }
                    (banner_view as com.youth.banner.Banner<Any, *>).setOnBannerListener(OnBannerListener<Any> { data, position ->
                        if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                            // A logged-in click routes through the banner's navigation value,
                            // doing nothing when that value is null; without a valid login it
                            // opens sign-in.
                            if (data is BannerItem) {
                                data.navigation?.let {
                                    NavigationRouter.navigate(activity, it)
                                }
                            }
                        } else {
                            startActivity(Intent(activity, SignInActivity::class.java))
                        }
                    })
                } else {
                    // A null or empty banner list shows the placeholder image instead.
                    default_banner_image.visibility = View.VISIBLE
                    banner_view.visibility = View.GONE
                }
            }
            bannerViewModel.errorData.observe(this@IndexFragment) {
                ToastUtils.showToast("${it.message}")
            }
        }
    }

    /**
     * Runs on the main thread. The same link as currentLink toggles pause/resume. A different link
     * removes the old prefs flag, releases the player, loads the new URL, registers the view with
     * VideoViewManager under "seamless", starts it and posts MomentMuteEvent. The music bar is
     * shown and its click listeners are reinstalled on every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun linkClickEvent(linkClickEvent: LinkClickEvent) {
        val link = linkClickEvent.link
        Logger2.log(link)
        // Example: tapping link A loads and starts it; tapping A again while it plays pauses it;
        // tapping B then replaces A.
        if (currentLink?.id == link.id) {
            if (isVideoPlaying()) {
                videoView?.pause()
            } else {
                videoView?.start()
            }
        } else {
            currentLink?.apply {
                SimulDataPrefs.remove(id!!)
            }
            videoView?.release()
            currentLink = link
            videoView?.setUrl(link.resourceUrl)
            VideoViewManager.instance().add(videoView, "seamless")
            videoView?.start()
            isMomentPlaying = true
            EventBus.getDefault().post(MomentMuteEvent(0, null))
        }
        music_layout.visibility = View.VISIBLE
        // The bar toggles according to isMomentPlaying rather than the player's actual state, then
        // posts MomentMuteEvent in either case.
        music_layout.setOnClickListener {
            if (isMomentPlaying) {
                isMomentPlaying = false
                videoView?.pause()
            } else {
                isMomentPlaying = true
                videoView?.start()
            }
            EventBus.getDefault().post(MomentMuteEvent(0, null))
        }
        // Closing ends playback entirely, which removes the prefs flag and hides the bar.
        close_text.setOnClickListener {
            releaseMusic()
            EventBus.getDefault().post(MomentMuteEvent(0, null))
        }
    }

    /**
     * Code 0 pauses and any other code starts; the event is ignored when no link is loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentPlayEvent(momentPlayEvent: MomentPlayEvent) {
        if (currentLink != null) {
            if (momentPlayEvent.code == 0) {
                isMomentPlaying = false
                videoView?.pause()
            } else {
                isMomentPlaying = true
                videoView?.start()
            }
        }
    }

    /**
     * The isRegistered guard keeps EventBus from being registered twice, which would make it
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val audioManager = SimulApp.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 监听音频焦点的变化
        val afChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                // All three kinds of focus loss pause the player; regaining focus only logs and
                // does not resume playback.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS -> {
                    //失去焦点
                    videoView?.pause()
                    Logger2.info("声音焦点丢失")
                }

                AudioManager.AUDIOFOCUS_GAIN -> {
                    Logger2.info("声音焦点获得")
                }

                else -> {}
            }
        }

        // Built in onCreate, before the fragment's view exists, so the player outlives any single
        // view of the fragment.
        videoView = VideoView<AbstractPlayer>(mContext)
        videoView!!.addOnStateChangeListener(object : VideoView.OnStateChangeListener {
            override fun onPlayerStateChanged(playerState: Int) {

            }

            // Play states drive the bar's icon and title and the prefs flag; the loss of
            // currentLink on error or completion goes through releaseMusic.
            override fun onPlayStateChanged(playState: Int) {
                Logger2.info("------playState:$playState------")
                when (playState) {
                    VideoView.STATE_ERROR -> {
                        ToastUtils.showToast("出了点问题，暂时无法播放哦")
                        releaseMusic()
                        EventBus.getDefault().post(MomentMuteEvent(0, null))
                    }

                    // Buffering shows the link's title, falling back to its URL when the title is
                    // null.
                    VideoView.STATE_PREPARING -> {
                        play_state_image.setImageResource(R.drawable.icon_pause_play)
                        music_title_text.text = "正在缓冲：${currentLink?.title ?: currentLink?.url}"
                        // Give up if playback has neither started nor been paused after 5 seconds
                        val bufferingLink = currentLink
                        // The identity check makes the 5000 ms timer act only if the same link is
                        // still loaded: switching to B or closing changes currentLink, so a timer
                        // started for A then does nothing. If A is still neither playing nor
                        // paused by then, playback is dropped with an error toast.
                        Handler().postDelayed(Runnable {
                            if (currentLink === bufferingLink && !isVideoPlaying() && videoView?.currentPlayState != VideoView.STATE_PAUSED) {
                                ToastUtils.showToast("出了点问题，暂时无法播放哦")
                                releaseMusic()
                                EventBus.getDefault().post(MomentMuteEvent(0, null))
                            }
                        }, 5000)
                    }

                    // Prepared or playing writes true under the link id and paused writes false;
                    // both throw if no link or link id is set at that moment.
                    VideoView.STATE_PREPARED,
                    VideoView.STATE_PLAYING -> {
                        play_state_image.setImageResource(R.drawable.icon_pause_play)
                        music_title_text.text = "正在播放：${currentLink?.title ?: currentLink?.url}"
                        SimulDataPrefs.put(currentLink!!.id!!, true)
                    }

                    VideoView.STATE_PAUSED -> {
                        play_state_image.setImageResource(R.drawable.icon_play)
                        music_title_text.text = "已暂停：${currentLink?.title ?: currentLink?.url}"
                        SimulDataPrefs.put(currentLink!!.id!!, false)
                    }

                    // Completion ends playback the same way the close button does.
                    VideoView.STATE_PLAYBACK_COMPLETED -> {
                        releaseMusic()
                        EventBus.getDefault().post(MomentMuteEvent(0, null))
                    }
                }
            }

        })

        audioManager.abandonAudioFocus(afChangeListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    /**
     * releaseMusic runs before unregistering, so the prefs entry of a playing link is removed even
     * on teardown. Each tab page fragment not already destroyed then has onDestroy called on it
     * directly.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseMusic()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        tabAdapter?.apply {
            for (index in 0 until this.count) {
                val musicActivityFragment = this.getFragment(index)
                if (musicActivityFragment.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    musicActivityFragment.onDestroy()
                }
            }
        }
    }

    /**
     * Hiding the fragment posts MomentStopPlayEvent(7, "all"); showing it again posts nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger2.info("onHiddenChanged--->$hidden")
        if (hidden) {
            EventBus.getDefault().post(MomentStopPlayEvent(7, "all"))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner and its placeholder are half the screen width tall (1080 px wide gives 540
        // px), and ad_layout is dp(22) taller than that.
        ad_layout.layoutParams.height = DimenUtils.screenWidth() / 2 + DimenUtils.dp(22)
        banner_view.layoutParams.height = DimenUtils.screenWidth() / 2
        default_banner_image.layoutParams.height = DimenUtils.screenWidth() / 2
        // Shows the city name stored in SimulDataPrefs under "located_city_name".
        location_city_text.text = SimulDataPrefs.getString("located_city_name")
        location_city_text.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(context, NearbyMapActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }

        swipe_refresh_layout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN)
        swipe_refresh_layout.setOnRefreshListener {
            refreshData()
        }

        // AMap Feature Control
        if (SimulDataPrefs.getString("app.amap.enable", "1") == "1") {
            nearby_layout.visibility = View.VISIBLE
        } else {
            nearby_layout.visibility = View.GONE
            nearby_image.visibility = View.GONE
            val lp = LinearLayout.LayoutParams(search_bar_layout.layoutParams)
            lp.setMargins(DimenUtils.dp(15), 0, DimenUtils.dp(15), 0)
            search_bar_layout.layoutParams = lp
        }
        nearby_layout.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(context, NearbyMapActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        big_nearby_image.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(context, NearbyMapActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        nearby_image.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(context, NearbyMapActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        search_bar_layout.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(mContext, ExploreSearchActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }

        activity_sale_by_simul_layout.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(mContext, ExploreActivityActivity::class.java).putExtra("simul_ticket", 1))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        activity_online_by_latest_layout.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                startActivity(Intent(mContext, ExploreActivityActivity::class.java))
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        edit_tag_image.setOnClickListener {
            if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.user?.id)) {
                TagSelectDialog.TagManageDialog.newInstance().show(childFragmentManager, "manage_tag")
            } else {
                startActivity(Intent(context, SignInActivity::class.java))
            }
        }
        // Pull-to-refresh is enabled only when the app bar is fully expanded, and disabled while
        // collapsed or in between.
        app_bar_layout.addOnOffsetChangedListener(object : AppBarStateListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: State) {
                when (state) {
                    State.COLLAPSED -> {
                        // As in the setup above, a missing key counts as "1" where the icon may
                        // be shown.
                        if (SimulDataPrefs.getString("app.amap.enable", "1") == "1") {
                            nearby_image.visibility = View.VISIBLE
                        } else {
                            nearby_image.visibility = View.GONE
                        }
                        swipe_refresh_layout.isEnabled = false
                    }

                    State.EXPANDED -> {
                        // Expanded always hides the small nearby icon, whatever the prefs value.
                        if (SimulDataPrefs.getString("app.amap.enable") == "1") {
                            nearby_image.visibility = View.GONE
                        } else {
                            nearby_image.visibility = View.GONE
                        }
                        swipe_refresh_layout.isEnabled = true
                    }

                    else -> {
                        // Between states, the small icon appears only when the large nearby_layout
                        // has no part on screen; getGlobalVisibleRect returns false in that case.
                        if (SimulDataPrefs.getString("app.amap.enable", "1") == "1") {
                            if (nearby_layout.getGlobalVisibleRect(Rect())) {
                                nearby_image.visibility = View.GONE
                            } else {
                                nearby_image.visibility = View.VISIBLE
                            }
                        } else {
                            nearby_image.visibility = View.GONE
                        }
                        swipe_refresh_layout.isEnabled = false
                    }
                }
            }

        })
        // First load for a new view; the tags follow once the user items arrive.
        refreshData()
    }

    /**
     * Reloads the selected tags, which rebuilds the tabs and pager through setupTabs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun tagChangeEvent(tagChangeEvent: TagChangeEvent) {
        Logger2.info("tag_change_event...")
        refreshUserData()
    }

    /**
     * Does nothing beyond the superclass; player and EventBus cleanup happen in onDestroy instead.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
