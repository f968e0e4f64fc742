/*
 * Shows a scrollable feed of moments for one source: a tag, a hash tag, or a user's moments,
 * feelings or posts. The data is loaded page by page through MomentViewModel and drawn by
 * MomentAdapter. Arguments from newInstance pick the source in onCreate, and loadData and the
 * scroll listener repeat the same source checks to fetch the first page and later pages; every
 * result list goes to showMoments. When scrolling stops, checkVisibility picks the first fully
 * visible row and setPlayingVideo moves the single shared VideoView into it, while lifecycle
 * callbacks and EventBus events stop or mute it. Adapter taps arrive in momentActions, and simul
 * taps change the moment locally before messageHandler sends them to the view model one request at
 * a time.
 */
package app.moment.preview

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.base.BaseAndroidXFragment
import app.base.viewmodel.BaseViewModel
import app.event.LinkAudioEvent
import app.event.MomentDeleteEvent
import app.event.MomentMuteEvent
import app.event.MomentPlayEvent
import app.event.MomentStopPlayEvent
import app.event.MomentUpdateEvent
import app.event.RefreshDataEvent
import app.event.ScrollDirectionEvent
import app.log.DebugLog
import app.share.dialog.ArtistDetailFragment
import app.share.dialog.CommentDialogFragment
import app.share.dialog.FeelingPreviewDialog
import app.share.dialog.MomentActionDialog
import app.share.dialog.MomentUsersDialog
import app.share.dialog.ShareDialogFragment
import app.share.dialog.SimulUsersFragment
import app.moment.adapter.MomentActionListener
import app.moment.adapter.MomentAdapter
import app.activity.holder.CardViewHolder
import app.activity.holder.FeedViewHolder
import app.util.NetworkUtil
import app.util.PageRouter
import app.util.ToastUtils
import app.util.VideoUtils
import app.viewmodel.MomentViewModel
import app.viewmodel.ShareViewModel
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videocontroller.component.ErrorView
import com.dueeeke.videoplayer.player.AbstractPlayer
import com.dueeeke.videoplayer.player.VideoView
import com.dueeeke.videoplayer.player.VideoViewManager
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Feeling
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.Post
import com.fenlatro.simul.model.PostPreview
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.main.home.moment.MomentLinkActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.user.UserSimulMomentsActivity
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hosts one feed whose source is fixed by the arguments read in onCreate; at most one row plays
 * video at a time, through the single videoView created in onViewCreated.
 */
class MomentPreviewFragment : BaseAndroidXFragment() {

    private var stViewModel: ShareViewModel? = null
    private var tag: Tag? = null
    private var hashTag: HashTag? = null
    private var layoutManager: LinearLayoutManager? = null
    private var momentPreviewAdapter: MomentAdapter? = null
    /**
     * userId, userType and momentType together select a user feed; loadData and the scroll
     * listener branch on userType 0 to 3 and, for 1 to 3, on momentType "FEELING" or "POST".
     */
    private var userId: String? = null
    private var userType: Int? = null
    private var momentType: String? = null
    /**
     * 视频的静音状态
     */
    private var muted = true
    /**
     * 同感请求是否正在处理
     */
    private var simulPending = false
    /**
     * Moment that reached messageHandler while a simul request was pending; the success observer
     * clears it and sends it back to the handler, so only the last one held survives.
     */
    private var queuedMoment: Moment? = null
    /**
     * 视频播放器
     */
    private var videoView: VideoView<*>? = null
    /**
     * 视频播放控制器
     */
    private var controller: StandardVideoController? = null
    /**
     * 视频播放错误视图
     */
    private var errorView: ErrorView? = null
    /**
     * 正在播放的位置
     */
    private var playingPosition = -1

    /**
     * Row index that was playing when the player last reported STATE_IDLE.
     */
    private var lastPosition: Int = 0

    /**
     * 正在加载数据
     */
    private var loading = false

    /**
     * True when the last onScrolled delta was positive; it gates load-more and chooses the
     * ScrollDirectionEvent value.
     */
    private var scrolledDown = false

    /**
     * Latest state received by onScrollStateChanged.
     */
    private var scrollState = 0


    /**
     * ViewModel
     */
    private var momentViewModel: MomentViewModel? = null

    /**
     * Returns the list built by initViewModel, which is also what assigns stViewModel and
     * momentViewModel; both stay null until this runs, and every later use dereferences them with
     * !!.
     */
    override fun getViewModelList(): List<BaseViewModel>? {
        return initViewModel()
    }

    /**
     * Reads the feed source from the arguments and subscribes to EventBus for refresh, delete,
     * update, mute and stop-play events; onDestroy undoes the subscription.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws when the same subscriber registers twice, so registration is skipped if
        // it already happened.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        arguments?.let {
            tag = it.getParcelable("tag")
            DebugLog.logValue(tag)
            hashTag = it.getParcelable("hash_tag")
            DebugLog.logValue(hashTag)
            userId = it.getString("user_id")
            DebugLog.log(userId.toString())
            // getInt returns 0 for an absent key, but newInstance always writes this key, storing
            // -1 for a null userType, and -1 matches no branch in loadData or the scroll listener.
            userType = it.getInt("user_type")
            momentType = it.getString("moment_type")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_moment_preview, container, false)
    }

    /**
     * Releases the player, drops its shared registration and ends the EventBus subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVideo()
        // The shared "list" slot may hold another fragment's player, so it is removed only when it
        // holds this fragment's own instance.
        if (VideoViewManager.instance().get("list") === videoView) {
            VideoViewManager.instance().remove("list")
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Hiding the fragment stops playback; showing it again does not restart anything until the
     * next idle scroll runs checkVisibility.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        DebugLog.log("onHiddenChanged:$hidden")
        if (hidden) {
            stopVideo()
        }
    }

    /**
     * Pause and stop both call stopVideo, so leaving the screen always releases the player and
     * clears playingPosition.
     */
    override fun onPause() {
        super.onPause()
        stopVideo()
    }

    override fun onStop() {
        super.onStop()
        stopVideo()
    }

    /**
     * Builds the list, its adapter, divider and scroll listener, then the single VideoView with
     * its controller, and finally requests the first page.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(hostContext())
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_view)
        recyclerView.layoutManager = layoutManager
        // 内容区域数据展示适配器
        momentPreviewAdapter = MomentAdapter(hostContext())
        // The adapter reports taps through momentActions and posts simul messages to
        // messageHandler.
        momentPreviewAdapter!!.setMomentActionListener(momentActions)
        momentPreviewAdapter!!.setHandler(messageHandler)
        recyclerView.adapter = momentPreviewAdapter

        // 内容区域分割线
        if (recyclerView.itemDecorationCount == 0) {
            // A divider is added only when the list has no decoration yet, so the list never
            // carries two.
            val decoration = DividerItemDecoration(hostContext(), DividerItemDecoration.VERTICAL)
            val drawable: Drawable = ContextCompat.getDrawable(
                    hostContext(),
                    2131231422
            )!!
            decoration.setDrawable(drawable)
            recyclerView.addItemDecoration(decoration)
        }

        // Clearing first leaves scrollListener as the only scroll listener, so load-more and the
        // visibility check run once per scroll event.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(scrollListener)

        // 创建视频播放器
        videoView = VideoView<AbstractPlayer>(requireContext())
        // The player does not take audio focus, it loops the clip, and center-crop fills the
        // square row.
        videoView!!.setEnableAudioFocus(false)
        videoView!!.setLooping(true)
        videoView!!.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP)

        videoView!!.setOnStateChangeListener(object : VideoView.SimpleOnStateChangeListener() {
            override fun onPlayStateChanged(playState: Int) {
                when (playState) {
                    // On idle the player leaves its row, and the row index moves to lastPosition
                    // so that no row is marked as playing.
                    VideoView.STATE_IDLE -> {
                        VideoUtils.removeFromParent(videoView!!)
                        lastPosition = playingPosition
                        playingPosition = -1
                    }
                    // The mute state is applied once the source is prepared, so each new clip
                    // follows the current muted flag and the adapter's rows show the same state.
                    VideoView.STATE_PREPARED -> {
                        videoView!!.setMute(muted)
                        momentPreviewAdapter!!.setMute(muted)
                    }
                }
            }
        })
        // The standard controller gets an error view for failed playback and has orientation
        // switching turned off.
        controller = StandardVideoController(requireActivity())
        errorView = ErrorView(activity)
        controller!!.addControlComponent(errorView)
        controller!!.setEnableOrientation(false)
        videoView!!.setVideoController(controller!!)

        // reset = true asks for the first page of whichever source the arguments chose.
        loadData(true)
    }

    /**
     * A RefreshDataEvent reloads the first page no matter how far the user has scrolled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(event: RefreshDataEvent) {
        DebugLog.log("refresh_data_event...")
        loadData(true)
    }

    /**
     * When the hint turns false the video stops; turning true again changes nothing here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        DebugLog.log("setUserVisibleHint$isVisibleToUser")
        if (!isVisibleToUser) {
            stopVideo()
        }
    }

    /**
     * Drives paging and autoplay: on idle it may request the next page and then picks the row to
     * play; on settling it reports the scroll direction over EventBus.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only the sign of the latest delta is kept; for example dy = 14 sets scrolledDown to
            // true and dy = -3 sets it to false.
            scrolledDown = dy > 0
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                // Load-more needs the last adapter item on screen and a positive last delta; with
                // 20 items, a last visible position of 19 and scrolledDown true, the page info of
                // the active source is checked.
                if (layoutManager!!.findLastVisibleItemPosition() == layoutManager!!.itemCount - 1 && scrolledDown) {
                    // Each source is checked on its own; hasNextPage must be exactly 1, and a null
                    // page info or any other value shows the no-more toast instead.
                    if (hashTag != null) {
                        val pageInfo = momentViewModel!!.getHashTagPageInfo()
                        if (pageInfo?.hasNextPage == 1) {
                            // loading stays true from loadData until showMoments or the simul
                            // error observer clears it, so another idle event does not request the
                            // next page a second time meanwhile.
                            if (!loading) {
                                loadData(false)
                            }
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    }
                    if (tag != null) {
                        val pageInfo = momentViewModel!!.getTagPageInfo()
                        if (pageInfo?.hasNextPage == 1) {
                            if (!loading) {
                                loadData(false)
                            }
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    }
                    // User feeds branch on userType the same way loadData does, so the page info
                    // read here belongs to the list that loadData(false) extends.
                    if (!userId.isNullOrBlank()) {
                        when (userType) {
                            0 -> {
                                val pageInfo = momentViewModel!!.getUserMomentPageInfo()
                                if (pageInfo?.hasNextPage == 1) {
                                    if (!loading) {
                                        loadData(false)
                                    }
                                } else {
                                    ToastUtils.showToast("没有更多了")
                                }
                            }
                            // Types 1 to 3 share the feeling and post page info; only the role
                            // that loadData passes to loadUserFeelings differs between them.
                            1 -> {
                                when (momentType) {
                                    "FEELING" -> {
                                        val pageInfo = momentViewModel!!.getFeelingPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val pageInfo = momentViewModel!!.getPostPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                }
                            }
                            2 -> {
                                when (momentType) {
                                    "FEELING" -> {
                                        val pageInfo = momentViewModel!!.getFeelingPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val pageInfo = momentViewModel!!.getPostPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                }
                            }
                            3 -> {
                                when (momentType) {
                                    "FEELING" -> {
                                        val pageInfo = momentViewModel!!.getFeelingPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val pageInfo = momentViewModel!!.getPostPageInfo()
                                        if (pageInfo?.hasNextPage == 1) {
                                            if (!loading) {
                                                loadData(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Autoplay is re-evaluated on every idle state, after any page request, using the
                // rows currently laid out.
                checkVisibility(recyclerView)
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // When the list starts settling, ScrollDirectionEvent carries 0 if the last delta
                // was positive and 1 otherwise.
                if (scrolledDown) {
                    DebugLog.log("向上滚动")
                    EventBus.getDefault().post(ScrollDirectionEvent(0, null))
                } else {
                    DebugLog.log("向下滚动")
                    EventBus.getDefault().post(ScrollDirectionEvent(1, null))
                }
            }
        }
    }

    /**
     * Walks the visible children from top to bottom. The first row whose squareLayout is entirely
     * on screen starts playing, and the loop ends there. If no row is fully on screen, stopVideo
     * is called.
     */
    private fun checkVisibility(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            return
        }
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            // A null child is skipped.
            val view = recyclerView.getChildAt(i) ?: continue
            // Rows are matched by the holder stored in the view's tag; rows holding any other type
            // never start playback.
            val tag = view.tag
            if (tag is FeedViewHolder) {
                val rect = Rect()
                tag.squareLayout.getLocalVisibleRect(rect)
                val height = tag.squareLayout.height
                DebugLog.log("height: $height --rect.top: ${rect.top}--rect.bottom: ${rect.bottom}")
                // getLocalVisibleRect gives the unclipped part in the layout's own coordinates;
                // with height 600, a fully shown layout gives top 0 and bottom 600, while one
                // clipped by 120 pixels at the top gives top 120 and fails.
                if (rect.top == 0 && rect.bottom == height) {
                    setPlayingVideo(tag.itemPosition)
                    return
                }
            } else if (tag is CardViewHolder) {
                val rect = Rect()
                tag.squareLayout.getLocalVisibleRect(rect)
                val height = tag.squareLayout.height
                DebugLog.log("height: $height --rect.top: ${rect.top}--rect.bottom: ${rect.bottom}")
                if (rect.top == 0 && rect.bottom == height) {
                    setPlayingVideo(tag.itemPosition)
                    return
                }
            }
        }
        stopVideo()
    }

    /**
     * The adapter posts messages here. A Moment in obj sends a simul request with the moment's
     * current value, and any other obj resets the adapter's simul state. simulPending blocks
     * further requests until the success or error observer clears it; the last moment sent
     * meanwhile is held and sent on success.
     */
    private val messageHandler = object : Handler() {
        // Handles simul messages from the adapter and the queued moment re-sent by the success
        // observer.
        override fun handleMessage(message: Message) {
            val moment = message.obj as? Moment
            if (moment != null) {
                // While a request is pending the moment is only stored; the type branches below
                // then skip sending, because simulPending is still true.
                if (simulPending) {
                    queuedMoment = moment
                }
                when (moment.type) {
                    "POST" -> {
                        val post: PostPreview? = moment.post
                        if (post != null) {
                            if (!simulPending) {
                                DebugLog.log("CurSimulVal: " + post.simul!!.curSimulVal)
                                // The value sent is curSimulVal as already raised by onSimulClick;
                                // a post may lack an activity, so its activity id is passed as
                                // nullable.
                                momentViewModel!!.simulMoment(post.simul!!.curSimulVal, post.activity?.id, post.post!!.id!!, moment.type!!)
                                simulPending = true
                            }
                        }
                    }
                    "FEELING" -> {
                        val feeling: FeelingPreview? = moment.feeling
                        if (feeling != null) {
                            if (!simulPending) {
                                DebugLog.log("CurSimulVal: " + feeling.simul!!.curSimulVal)
                                // Unlike the post branch, a feeling request requires a non-null
                                // activity id.
                                momentViewModel!!.simulMoment(feeling.simul!!.curSimulVal, feeling.activity!!.id!!, feeling.feeling!!.id!!, moment.type!!)
                                simulPending = true
                            }
                        }
                    }
                }
            } else {
                momentPreviewAdapter!!.resetSimul()
            }
        }
    }


    /**
     * Receives every tap from the adapter; each handler first checks the stored login account and
     * sends logged-out users to SignInActivity instead of acting.
     */
    private val momentActions = object : MomentActionListener {
        override fun onUserClick(user: User) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                // The user type is passed in its string form together with both ids.
                PageRouter.openUserPage(activity, user.type.toString(), user.id, user.entityId)
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }

        }

        // Only moments of type "SIMUL" react: a simulated post opens MomentDetailActivity and a
        // simulated feeling opens its activity detail; all other types do nothing.
        override fun onSimulMomentClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                when (moment.type) {
                    "SIMUL" -> {
                        val simul = moment.simul
                        if (simul != null) {
                            when (simul.type) {
                                "POST" -> {
                                    val simuledPost: PostPreview? = simul.simuledPost
                                    if (simuledPost != null) {
                                        val intent = Intent(activity, MomentDetailActivity::class.java)
                                        intent.putExtra("id", simuledPost.post?.id)
                                        intent.putExtra("type", "POST")
                                        startActivity(intent)
                                    }
                                }
                                "FEELING" -> {
                                    val simuledFeeling: FeelingPreview? = simul.simuledFeeling
                                    if (simuledFeeling != null) {
                                        ActivityDetailActivity.start(activity, simuledFeeling.activity!!.id, simuledFeeling.feeling?.id)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // The share, artist, more, comment and user-list handlers open their dialogs in
        // childFragmentManager, so those dialogs belong to this fragment.
        override fun onShareClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                ShareDialogFragment.newInstance(moment).show(childFragmentManager, "share")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onArtistClick(artistProfile: ArtistProfile) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                ArtistDetailFragment.newInstance(artistProfile).show(childFragmentManager, "artist_detail")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onMomentClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                when (moment.type) {
                    "POST" -> {
                        val post: PostPreview? = moment.post
                        if (post != null) {
                            val intent = Intent(activity, MomentDetailActivity::class.java)
                            intent.putExtra("id", post.post?.id)
                            intent.putExtra("type", moment.type)
                            startActivity(intent)
                        }
                    }
                    "FEELING" -> {
                        val feeling: FeelingPreview? = moment.feeling
                        if (feeling != null) {
                            ActivityDetailActivity.start(activity, feeling.activity!!.id, feeling.feeling?.id)
                        }
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // Raises the moment's simul value locally and refreshes the row; the request itself is
        // sent once the moment reaches messageHandler.
        override fun onSimulClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                // The cap comes from a stored privilege string; with the default "0" the increment
                // passes only when curSimulVal is negative.
                val maxSimul = SimulDataPrefs.getString("user.privilege.maxSimulVal", "0").toInt()
                when (moment.type) {
                    "POST" -> {
                        val post: PostPreview? = moment.post
                        if (post != null) {
                            DebugLog.log(post.simul!!.curSimulVal.toString())
                            // Worked example: with cap 5, curSimulVal 4 becomes 5 and the row
                            // refreshes; a later tap at 5 fails the check and shows the limit
                            // toast.
                            if (post.simul!!.curSimulVal < maxSimul) {
                                post.simul!!.curSimulVal = post.simul!!.curSimulVal + 1
                                // The first simul by this user also sets isSimul, puts the current
                                // user at the head of simulUsers and raises the simul count; later
                                // taps only raise the values below.
                                if (post.simul != null && post.simul!!.isSimul == 0) {
                                    //设置助播标志
                                    post.simul?.isSimul = 1
                                    //设置用户
                                    if (post.simulUsers == null) {
                                        post.simulUsers = ArrayList()
                                    }
                                    // Index 0 puts the current user first in simulUsers.
                                    post.simulUsers!!.add(0, LoginAccountPrefs.getUser()!!)
                                    //设置同播量
                                    if (post.st != null) {
                                        post.st!!.simulCount = post.st!!.simulCount + 1
                                    } else {
                                        post.st = St(1)
                                    }
                                }
                                // A St created just above is non-null here, so its total is
                                // incremented instead of being replaced.
                                if (post.st != null) {
                                    DebugLog.log("totalSimulVal: " + post.st!!.totalSimulVal)
                                    post.st!!.totalSimulVal = post.st!!.totalSimulVal + 1
                                } else {
                                    post.st = St(totalSimulVal = 1)
                                }
                                // Passing the moment as payload asks RecyclerView for a partial
                                // rebind of that one row.
                                momentPreviewAdapter!!.notifyItemChanged(position, moment)
                            } else {
                                // The limit toast is skipped when NetworkUtil reports no
                                // connection.
                                if (!NetworkUtil.isDisconnected()) {
                                    ToastUtils.showToast("已对此累计同感${maxSimul}次了哦\n目前已达到您的上限")
                                }
                            }
                        }
                    }
                    "FEELING" -> {
                        val feeling: FeelingPreview? = moment.feeling
                        if (feeling != null) {
                            DebugLog.log(feeling.simul!!.curSimulVal.toString())
                            // Same steps as the post branch, applied to the feeling preview and
                            // its counters.
                            if (feeling.simul!!.curSimulVal < maxSimul) {
                                feeling.simul!!.curSimulVal = feeling.simul!!.curSimulVal + 1
                                if (feeling.simul != null && feeling.simul!!.isSimul == 0) {
                                    //设置助播标志
                                    feeling.simul?.isSimul = 1
                                    //设置用户
                                    if (feeling.simulUsers == null) {
                                        feeling.simulUsers = ArrayList()
                                    }
                                    feeling.simulUsers!!.add(0, LoginAccountPrefs.getUser()!!)
                                    //设置同播量
                                    if (feeling.st != null) {
                                        feeling.st!!.simulCount = feeling.st!!.simulCount + 1
                                    } else {
                                        feeling.st = St(1)
                                    }
                                }
                                if (feeling.st != null) {
                                    DebugLog.log("totalSimulVal: " + feeling.st!!.totalSimulVal)
                                    feeling.st!!.totalSimulVal = feeling.st!!.totalSimulVal + 1
                                } else {
                                    feeling.st = St(totalSimulVal = 1)
                                }
                                momentPreviewAdapter!!.notifyItemChanged(position, moment)
                            } else {
                                if (!NetworkUtil.isDisconnected()) {
                                    ToastUtils.showToast("已对此累计同感${maxSimul}次了哦\n目前已达到您的上限")
                                }
                            }
                        }
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // Looks only at the first link of a post; moments without a post or without links do
        // nothing.
        override fun onLinkAudioClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                if (moment.post != null) {
                    if (moment.post!!.links != null && moment.post!!.links!!.size > 0) {
                        val link = moment.post!!.links!![0]
                        if (link.type == "AUDIO") {
                            // An audio link without a resource URL opens MomentLinkActivity, the
                            // same as every non-audio link.
                            if (TextUtils.isEmpty(link.resourceUrl)) {
                                val intent = Intent(activity, MomentLinkActivity::class.java)
                                intent.putExtra("link", link)
                                startActivity(intent)
                            } else {
                                // The boolean stored under the link id is flipped, LinkAudioEvent
                                // is posted, and onMuteChanged with true mutes the feed video and
                                // the adapter's rows.
                                val isMuted = SimulDataPrefs.getBoolean(link.id!!)
                                SimulDataPrefs.putBoolean(link.id!!, !isMuted)
                                EventBus.getDefault().post(LinkAudioEvent(0, link, null))
                                onMuteChanged(moment, position, true)
                            }
                        } else {
                            val intent = Intent(activity, MomentLinkActivity::class.java)
                            intent.putExtra("link", link)
                            startActivity(intent)
                        }
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onMoreClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                // The tag id, which may be null, goes to the dialog along with the moment and its
                // position.
                MomentActionDialog.create(moment, position, tag?.id).show(childFragmentManager, "more_opt")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onCommentClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                CommentDialogFragment.newInstance(moment, position, tag?.id).show(childFragmentManager, "comment")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // Opens the user list for the moment's activity id.
        override fun onWantToClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                SimulUsersFragment.newInstance(moment.activity?.activity?.id!!).show(childFragmentManager, "wang_to_user")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onUserSimulMomentsClick(moment: Moment) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                val intent = Intent(activity, UserSimulMomentsActivity::class.java)
                intent.putExtra("moment", moment)
                startActivity(intent)
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onSimulUsersClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                MomentUsersDialog.newInstance(moment).show(childFragmentManager, "simul_users")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onFeelingPreviewClick(feelingPreview: FeelingPreview) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                FeelingPreviewDialog.newInstance(feelingPreview).show(childFragmentManager, "activity_preview")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onLinkClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                if (moment.post != null) {
                    if (moment.post!!.links != null && moment.post!!.links!!.size > 0) {
                        val link = moment.post!!.links!![0]
                        val intent = Intent(activity, MomentLinkActivity::class.java)
                        intent.putExtra("link", link)
                        startActivity(intent)
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // Opens activity detail for posts, activities and feelings; the id is null when a nested
        // object is missing, and it is passed on as it is.
        override fun onActivityClick(moment: Moment, position: Int) {
            val account = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isLoggedIn(account?.id)) {
                when (moment.type) {
                    "POST" -> {
                        val post: PostPreview? = moment.post
                        ActivityDetailActivity.start(activity, post?.activity?.id, null)
                    }
                    "ACTIVITY" -> {
                        val activity1: ActivityDetail? = moment.activity
                        ActivityDetailActivity.start(activity, activity1?.activity?.id, null)
                    }
                    "FEELING" -> {
                        val feeling: FeelingPreview? = moment.feeling
                        ActivityDetailActivity.start(activity, feeling?.activity?.id, null)
                    }
                }
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // asBackgroundMusic becomes the new muted flag: true mutes the player and the adapter's
        // rows, while false unmutes them and posts MomentPlayEvent.
        override fun onMuteChanged(moment: Moment, position: Int, asBackgroundMusic: Boolean) {
            muted = asBackgroundMusic
            videoView!!.setMute(muted)
            momentPreviewAdapter!!.setMute(muted)
            // MomentPlayEvent is posted only when sound turns on.
            if (!muted) {
                EventBus.getDefault().post(MomentPlayEvent(0, null))
            }
        }

    }

    /**
     * Moves the shared player into the row at position and starts it when that row's feeling or
     * post is a video; other rows only record a VIEW stat.
     */
    private fun setPlayingVideo(position: Int) {
        // Choosing the row that already plays does nothing, so repeated idle events neither
        // restart the clip nor record the view again.
        if (playingPosition == position) {
            return
        }
        // A different row that is playing is released first.
        if (playingPosition != -1) {
            stopVideo()
        }
        //播放 videoView
        val moment = momentPreviewAdapter!!.getMoment(position)
        // A feeling is checked before a post, so a moment carrying both plays its feeling.
        if (moment.feeling != null && moment.feeling!!.feeling != null) {
            val feeling: Feeling? = moment.feeling!!.feeling
            val view = layoutManager!!.findViewByPosition(position)
            val viewTag = view?.tag
            val viewHolder: FeedViewHolder? = if (viewTag is FeedViewHolder) viewTag else null
            // The VIEW stat is recorded before the holder and media type are checked; since
            // playingPosition changes only when a video starts, a non-video row is recorded again
            // on each idle check that picks it.
            stViewModel!!.recordStat(feeling!!.id!!, "FEELING", "VIEW", null, null)
            viewHolder?.let {
                if ("VIDEO" == feeling.type) {
                    //判断全局视频静音状态
                    if (!muted) {
                        EventBus.getDefault().post(MomentPlayEvent(0, null))
                    }
                    // Only the first media entry is played.
                    videoView!!.setUrl(feeling.media!![0].url)
                    // The row's own control view joins the controller, and a tap on it opens the
                    // feeling's activity detail.
                    controller!!.addControlComponent(it.controlView, true) //添加视频控制器
                    it.controlView.setOnClickListener {
                        ActivityDetailActivity.start(hostContext(), feeling.activityId, feeling.id)
                    }
                    // Detaching first lets the single player move between rows; index 0 puts it
                    // beneath the row's other children.
                    VideoUtils.removeFromParent(videoView!!)
                    val videoLayout = it.squareLayout
                    videoLayout.addView(videoView, 0)
                    // Registering under "list" lets onDestroy find and remove exactly this player.
                    VideoViewManager.instance().add(videoView, "list")
                    DebugLog.log("${feeling.media!![0].url}开始播放$position")
                    videoView!!.start()
                    // playingPosition is set only after start, so it always marks a row where a
                    // video was started.
                    playingPosition = position
                }
            }
        } else if (moment.post != null && moment.post!!.post != null) {
            // Posts follow the same steps, but need a CardViewHolder, and a tap on the control
            // view opens the post detail.
            val post: Post? = moment.post!!.post
            val view = layoutManager!!.findViewByPosition(position)
            val viewTag = view?.tag
            val viewHolder: CardViewHolder? = if (viewTag is CardViewHolder) viewTag else null
            stViewModel!!.recordStat(post!!.id!!, "POST", "VIEW", null, null)
            viewHolder?.let {
                if ("VIDEO" == post.type) {
                    //判断全局视频静音状态
                    if (!muted) {
                        EventBus.getDefault().post(MomentPlayEvent(0, null))
                    }
                    videoView!!.setUrl(post.media!![0].url)
                    controller!!.addControlComponent(it.controlView, true) //添加视频控制器
                    it.controlView.setOnClickListener {
                        when (moment.type) {
                            "POST" -> {
                                val post: PostPreview? = moment.post
                                if (post != null) {
                                    val intent = Intent(activity, MomentDetailActivity::class.java)
                                    intent.putExtra("id", post.post?.id)
                                    intent.putExtra("type", moment.type)
                                    startActivity(intent)
                                }
                            }
                            "FEELING" -> {
                                val feeling: FeelingPreview? = moment.feeling
                                if (feeling != null) {
                                    ActivityDetailActivity.start(activity, feeling.activity!!.id!!, feeling.feeling?.id)
                                }
                            }
                        }
                    }
                    VideoUtils.removeFromParent(videoView!!)
                    val videoLayout = it.squareLayout
                    videoLayout.addView(videoView, 0)
                    VideoViewManager.instance().add(videoView, "list")
                    DebugLog.log("${post.media!![0].url}开始播放$position")
                    videoView!!.start()
                    playingPosition = position
                }
            }
        }
    }

    /**
     * Releases the player, leaves full screen if needed and clears playingPosition, so the next
     * setPlayingVideo call passes its early return for any row.
     */
    private fun stopVideo() {
        if (videoView != null) {
            videoView!!.release()
            if (videoView!!.isFullScreen) {
                videoView!!.stopFullScreen()
            }
            playingPosition = -1
        }
    }

    /**
     * Requests a page for every source set in the arguments; loading is set first and cleared by
     * showMoments when a list arrives.
     */
    private fun loadData(reset: Boolean) {
        loading = true
        if (hashTag != null) {
            momentViewModel!!.loadHashTagMoments(reset, hashTag!!)
        }
        if (tag != null) {
            // Tag feeds pass the stored located city code, which may be null, and the match mode
            // "Equal".
            momentViewModel!!.loadTagMoments(reset, tag?.id!!, SimulDataPrefs.getNullableString("located_city_code"), "Equal")
        }
        // User feeds pass !reset, so these loaders receive the opposite boolean to the hash tag
        // and tag loaders: false for a first page and true when appending.
        if (!userId.isNullOrBlank()) {
            when (userType) {
                0 -> {
                    // userType 0 loads all of a user's moments; types 1, 2 and 3 load feelings
                    // with role "ARTIST", "VENUE" or "BRAND", or posts when momentType is "POST";
                    // any other momentType loads nothing.
                    momentViewModel!!.loadUserMoments(!reset, userId!!)
                }
                1 -> {
                    when (momentType) {
                        "FEELING" -> {
                            momentViewModel!!.loadUserFeelings(!reset, userId!!, "ARTIST", null)
                        }
                        "POST" -> {
                            momentViewModel!!.loadUserPosts(!reset, userId!!)
                        }
                    }
                }
                2 -> {
                    when (momentType) {
                        "FEELING" -> {
                            momentViewModel!!.loadUserFeelings(!reset, userId!!, "VENUE", null)
                        }
                        "POST" -> {
                            momentViewModel!!.loadUserPosts(!reset, userId!!)
                        }
                    }
                }
                3 -> {
                    when (momentType) {
                        "FEELING" -> {
                            momentViewModel!!.loadUserFeelings(!reset, userId!!, "BRAND", null)
                        }
                        "POST" -> {
                            momentViewModel!!.loadUserPosts(!reset, userId!!)
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates both view models and attaches every observer with this fragment as lifecycle owner,
     * so updates stop once the fragment is destroyed.
     */
    private fun initViewModel(): List<BaseViewModel> {
        val viewModelList = ArrayList<BaseViewModel>()

        stViewModel = getViewModel(ShareViewModel::class.java)
        viewModelList.add(stViewModel!!)
        // Messages and errors from ShareViewModel are only logged.
        stViewModel!!.getMsgData().observe(this, MsgToastObserver)
        stViewModel!!.getErrorData().observe(this, ErrorToastObserver)

        // Moment ViewModel
        momentViewModel = getViewModel(MomentViewModel::class.java)
        viewModelList.add(momentViewModel!!)
        // All four moment streams end in showMoments, so whichever loader ran, its result reaches
        // the adapter the same way.
        momentViewModel!!.getMomentsData().observe(this, Observer { moments: List<Moment> ->
            showMoments(moments)
        })
        momentViewModel!!.getUserMomentsData().observe(this, Observer { moments: List<Moment> ->
            showMoments(moments)
        })
        momentViewModel!!.getFeelingMomentsData().observe(this, Observer { moments: List<Moment> ->
            showMoments(moments)
        })
        momentViewModel!!.getPostMomentsData().observe(this, Observer { moments: List<Moment> ->
            showMoments(moments)
        })
        // 同感成功观察者
        momentViewModel!!.getSimulSuccessData().observe(this, Observer<Msg> {
            // The pending flag is cleared first, so the re-sent queued moment passes the handler's
            // check and starts the next request.
            momentPreviewAdapter!!.resetSimul()
            simulPending = false
            queuedMoment?.let {
                queuedMoment = null
                // Sending through the handler runs the queued moment on a later pass of the
                // message loop instead of inside this observer.
                messageHandler.obtainMessage(0, it).sendToTarget()
            }
        })
        // 同感失败观察者
        momentViewModel!!.getSimulErrorData().observe(this, Observer<ApiException> {
            // An error also clears loading and the pending flag; queuedMoment is kept here and is
            // only sent after a later success.
            loading = false
            momentPreviewAdapter!!.resetSimul()
            simulPending = false
        })

        return viewModelList
    }

    /**
     * Hands the list to the adapter, then shows either the list or the empty tips, based on the
     * adapter's item count after the update.
     */
    private fun showMoments(moments: List<Moment>) {
        loading = false
        momentPreviewAdapter!!.updateMoments(moments)
        if (momentPreviewAdapter!!.itemCount > 0) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            val tips = requireView().findViewById<TextView>(R.id.empty_tips)
            tips.visibility = View.VISIBLE
            tips.isNestedScrollingEnabled = true
        }
    }

    /**
     * 消息观察者
     */
    object MsgToastObserver : Observer<Msg> {
        /**
         * Only logs the message text.
         */
        override fun onChanged(msg: Msg) {
            DebugLog.logValue(msg.msg)
        }
    }

    /**
     * 错误码观察者
     */
    object ErrorToastObserver : Observer<ApiException> {
        /**
         * Only logs the exception message.
         */
        override fun onChanged(e: ApiException) {
            DebugLog.logValue(e.message)
        }
    }

    /**
     * Removes a deleted moment from the list by its id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentDeleteEvent(event: MomentDeleteEvent) {
        DebugLog.log("接收到Moment删除事件")
        momentPreviewAdapter!!.removeMoment(event.momentId)
    }

    /**
     * Passes the updated moment from the event to the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentUpdateEvent(event: MomentUpdateEvent) {
        DebugLog.log("接收到Moment更新事件" + event.moment)
        momentPreviewAdapter!!.updateMoment(event.moment)
    }

    /**
     * Another screen asked for silence: muted is forced to true for the player and for the rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentMuteEvent(event: MomentMuteEvent) {
        muted = true
        videoView!!.setMute(muted)
        momentPreviewAdapter!!.setMute(muted)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentStopPlayEvent(event: MomentStopPlayEvent) {
        // Only the "all" scope stops playback here; any other scope is ignored.
        if (event.scope == "all") {
            DebugLog.log(tag?.name + "收到停止播放视频通知")
            stopVideo()
        }
    }

    companion object {
        /**
         * Packs the feed source into the arguments; a null userType is stored as -1, which matches
         * no user branch.
         */
        @JvmStatic
        fun newInstance(
                tag: Tag? = null,
                hashTag: HashTag? = null,
                userId: String? = null,
                userType: Int? = null,
                momentType: String? = null
        ): MomentPreviewFragment {
            val fragment = MomentPreviewFragment()
            val bundle = Bundle()
            bundle.putParcelable("tag", tag)
            bundle.putParcelable("hash_tag", hashTag)
            bundle.putString("user_id", userId)
            bundle.putInt("user_type", userType ?: -1)
            bundle.putString("moment_type", momentType)
            fragment.arguments = bundle
            return fragment
        }
    }

}
