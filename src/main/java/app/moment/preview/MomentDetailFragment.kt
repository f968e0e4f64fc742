/*
 * Shows a vertical, one-item-per-page feed of moments passed in through the arguments, starting at
 * a given index, and plays the video or audio of whichever page is selected. MomentAdapter renders
 * the pages and reports taps through actionListener, and ViewPagerLayoutManager reports page
 * selection, release and first layout, which start, pause or release players under the shared
 * "list" tag. A "simul" tap first raises the counts on the Moment in place. A request is then sent
 * through handler and MomentViewModel, and isPending, pendingMoment and queuedMoment make sure
 * only one request is in flight at a time. Results come back through the view-model observers,
 * which post a MomentUpdateEvent that this fragment also receives.
 */
package app.moment.preview

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.core.viewmodel.EventViewModel
import app.event.LinkClickEvent
import app.event.MomentDeleteEvent
import app.event.MomentPlayEvent
import app.event.MomentUpdateEvent
import app.moment.adapter2.MomentAdapter
import app.share.dialog.ArtistDetailFragment
import app.share.dialog.CommentDialogFragment
import app.share.dialog.FeelingPreviewDialog
import app.share.dialog.MomentActionDialog
import app.share.dialog.MomentUsersDialog
import app.share.dialog.ShareDialogFragment
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.util.NavigationRouter
import app.util.NetworkUtil
import app.util.ToastUtils
import app.viewmodel.MomentViewModel
import app.viewmodel.ShareViewModel
import app.widget.OnViewPagerListener
import com.dueeeke.videoplayer.player.VideoViewManager
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.Link
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.main.home.moment.MomentLinkActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.widget.ViewPagerLayoutManager
import feed.holder.VideoControllerHolder
import feed.holder.VideoHolder
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.fragment_moment_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentDetailFragment : BaseAndroidXFragment() {

    /**
     * Created in onViewCreated; its OnViewPagerListener callbacks drive all page-based playback
     * and VIEW recording.
     */
    private lateinit var layoutManager: ViewPagerLayoutManager
    private lateinit var momentDetailAdapter: MomentAdapter
    /**
     * Read from the arguments in onCreate and given to the adapter once in onViewCreated; later
     * deletes and updates go to the adapter, not to this list.
     */
    private var moments = listOf<Moment>()
    /**
     * Adapter index of the page now on screen, so it must follow page changes.
     */
    private var position = -1
    /**
     * True from the moment handler sends an update request until feelingResult or errors arrives;
     * while it is true, further clicks are held in queuedMoment instead of being sent.
     */
    private var isPending = false
    /**
     * The moment of the last request sent; the success observer reports it, falling back to the
     * adapter's moment at position when it is null.
     */
    private var pendingMoment: Moment? = null
    /**
     * Holds only the latest click made while a request is pending; each new one replaces the one
     * before, so at most one follow-up request is sent.
     */
    private var queuedMoment: Moment? = null
    /**
     * When true, onInitComplete opens the comment dialog over the start page, but only if that
     * page is a POST moment.
     */
    private var isComment = false


    /**
     * Assigned in getViewModelList, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var momentViewModel: MomentViewModel
    private lateinit var stViewModel: ShareViewModel

    companion object Factory {
        /**
         * The bundle keys must match those read in onCreate; the list is an ArrayList because
         * putParcelableArrayList requires one.
         */
        @JvmStatic
        fun newInstance(moments: ArrayList<Moment>, position: Int, isComment: Boolean) = MomentDetailFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList("moments", moments)
                putBoolean("is_comment", isComment)
                putInt("position", position)
            }
        }
    }

    /**
     * Creates both view models, wires their observers to this fragment's lifecycle and returns
     * them in creation order.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        val viewModels = arrayListOf<EventViewModel>()

        stViewModel = getViewModel(ShareViewModel::class.java)
        viewModels.add(stViewModel)
        stViewModel.shareMsg.observe(this) { msg ->
            Logger.d(msg.msg)
        }
        stViewModel.error.observe(this) { error -> Logger.d(error.message) }

        momentViewModel = getViewModel(MomentViewModel::class.java)
        viewModels.add(momentViewModel)
        // Success path: clear the click and pending state first, so the queued click sent below is
        // not queued again by handler.
        momentViewModel.feelingResult.observe(this) { msg ->
            momentDetailAdapter.resetClickState()
            isPending = false
            // pendingMoment is set by handler when the request is sent, so this normally reports
            // the moment that was actually updated rather than whatever page is on screen now.
            val moment = pendingMoment ?: momentDetailAdapter.getMoment(position)
            EventBus.getDefault().post(MomentUpdateEvent(1, moment, null))
            // The queue is cleared before sending; handler reads the moment from obj, and what=0
            // is only read into a local there.
            val queued = queuedMoment
            queuedMoment = null
            if (queued != null) handler.obtainMessage(0, queued).sendToTarget()
        }
        // Failure path: unlocks clicks and shows the error text; unlike the success path it leaves
        // queuedMoment as it is.
        momentViewModel.errors.observe(this) { error ->
            momentDetailAdapter.resetClickState()
            isPending = false
            ToastUtils.showToast(error.message.toString())
        }

        return viewModels
    }

    /**
     * Runs on the main thread because it changes adapter data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentDeleteEvent(event: MomentDeleteEvent) {
        momentDetailAdapter.removeMoment(event.moment)
    }

    /**
     * Also receives the MomentUpdateEvent this fragment posts from the feelingResult observer, so
     * the adapter redraws the moment after a successful update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentUpdateEvent(event: MomentUpdateEvent) {
        momentDetailAdapter.updateMoment(event.moment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; the two @Subscribe methods above are what this
        // registration delivers to.
        EventBus.getDefault().register(this)

        arguments?.let {
            // The !! throws if the arguments carry no "moments" list, so the fragment must be
            // built through newInstance.
            moments = it.getParcelableArrayList<Moment>("moments")!!
            isComment = it.getBoolean("is_comment")
            // If there are no arguments at all, position stays -1, and onInitComplete then falls
            // back to index 0.
            position = it.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_moment_detail, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Every player this fragment starts is added under the "list" tag, so this stops all of
        // its playback.
        VideoViewManager.instance().releaseByTag("list")
    }

    override fun onPause() {
        super.onPause()
        // Releasing on pause as well as on stop stops playback as soon as the fragment leaves the
        // foreground.
        VideoViewManager.instance().releaseByTag("list")
    }

    override fun onStop() {
        super.onStop()
        VideoViewManager.instance().releaseByTag("list")
    }

    /**
     * Every callback here except onMediaClick first checks the stored login and, if it fails,
     * opens SignInActivity and returns without acting.
     */
    private val actionListener = object : MomentAdapter.MomentItemClickListener {
        override fun onUserClick(user: User) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            NavigationRouter.openProfile(activity, user.type.toString(), user.id, user.entityId)
        }

        override fun onArtistClick(artistProfile: ArtistProfile) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            ArtistDetailFragment.newInstance(artistProfile).show(childFragmentManager, "artist_detail")
        }

        override fun onMediaClick(moment: Moment, index: Int) {

            // Uses the layout position, while the other callbacks look holders up by adapter
            // position; with pending adapter updates the two can differ.
            val viewHolder = recycler_view.findViewHolderForLayoutPosition(index)

            if (viewHolder is VideoControllerHolder) {
                // Playback starts only when the player is stopped; a tap on a playing video only
                // toggles the overlays below.
                if (viewHolder.videoView != null && !viewHolder.videoView.isPlaying) {
                    VideoViewManager.instance().add(viewHolder.videoView, "list")
                    viewHolder.videoView.start()

                    EventBus.getDefault().post(MomentPlayEvent(0, null))
                    // Lets the adapter rebind the item so its play state shows the started video.
                    momentDetailAdapter.notifyItemChanged(index)
                }

                // Toggles the overlays; the footer goes INVISIBLE, keeping its space, while the
                // author block goes GONE.
                if (viewHolder.authorInfoLayout.isShown()) {
                    viewHolder.footerLayout.visibility = View.INVISIBLE
                    viewHolder.authorInfoLayout.visibility = View.GONE
                } else {
                    viewHolder.footerLayout.visibility = View.VISIBLE
                    viewHolder.authorInfoLayout.visibility = View.VISIBLE
                }
            }
        }

        override fun onLikeClick(moment: Moment, index: Int) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            // The like tap opens the action dialog for this moment rather than sending a like
            // directly.
            MomentActionDialog.create(moment, index, "").show(childFragmentManager, "more_opt")
        }

        override fun onSimulUsersClick(moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            MomentUsersDialog.newInstance(moment).show(childFragmentManager, "simul_users")
        }

        override fun onMomentClick(moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            // Only FEELING and POST moments react; any other type is ignored. The !! calls assume
            // the matching payload is present.
            if ("FEELING" == moment.type) {
                val feeling = moment.feeling!!
                FeelingPreviewDialog.newInstance(feeling)
                    .show(childFragmentManager, "activity_preview")
            } else if ("POST" == moment.type) {
                ActivityDetailActivity.start(getContext2(), moment.post!!.activity!!.id, null)
            }
        }

        override fun onCommentClick(index: Int, moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            CommentDialogFragment.newInstance(moment, index, "")
                    .show(childFragmentManager, "comment")
        }

        // Raises the counts on the moment locally and redraws it; no request is sent from here.
        override fun onSimulClick(index: Int, moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            // The limit is stored as a string; if the key is absent it is "0", and any click then
            // takes the limit-toast branch.
            val maxSimulVal = SimulDataPrefs.getString("user.privilege.maxSimulVal", "0").toInt()

            when (moment.type) {
                "FEELING" -> {
                    val feeling = moment.feeling
                    if (feeling != null) {
                        Logger.d(feeling.simul!!.curSimulVal.toString())
                        // Example: with maxSimulVal 3 and curSimulVal 2, the click is accepted and
                        // curSimulVal becomes 3; the next click fails 3 < 3 and shows the toast.
                        if (feeling.simul!!.curSimulVal < maxSimulVal) {
                            feeling.simul!!.curSimulVal++
                            if (feeling.simul != null && feeling.simul!!.isSimul == 0) {
                                feeling.simul?.isSimul = 1
                                if (feeling.simulUsers == null) {
                                    feeling.simulUsers = arrayListOf()
                                }
                                (feeling.simulUsers as MutableList<User>).add(0, LoginAccountPrefs.user!!)
                                if (feeling.st != null) {
                                    feeling.st!!.simulCount++
                                } else {
                                    // When st was null, St(1) is created here and then its
                                    // totalSimulVal is incremented in the next block, so st stays
                                    // non-null from here on.
                                    feeling.st = St(1)
                                }
                            }
                            // Runs on every accepted click, so totalSimulVal counts taps while
                            // simulCount counts users.
                            if (feeling.st != null) {
                                Logger.d("totalSimulVal: " + feeling.st!!.totalSimulVal)
                                feeling.st!!.totalSimulVal++
                            } else {
                                feeling.st = St(totalSimulVal = 1)
                            }

                            // Passing the moment as the payload lets the adapter do a partial
                            // rebind of the counts.
                            momentDetailAdapter.notifyItemChanged(index, moment)
                        } else {
                            // isFastClick throttles the limit toast so quick repeated taps do not
                            // stack messages.
                            if (!NetworkUtil.isFastClick()) {
                                ToastUtils.showToast("已对此累计同感${maxSimulVal}次了哦\n目前已达到您的上限")
                            }
                        }
                    }
                }
                "POST" -> {
                    // Same steps as the FEELING branch, applied to the post payload.
                    val widget = moment.post
                    if (widget != null) {
                        Logger.d(widget.simul!!.curSimulVal.toString())
                        if (widget.simul!!.curSimulVal < maxSimulVal) {
                            widget.simul!!.curSimulVal++
                            if (widget.simul != null && widget.simul!!.isSimul == 0) {
                                widget.simul?.isSimul = 1
                                if (widget.simulUsers == null) {
                                    widget.simulUsers = arrayListOf()
                                }
                                (widget.simulUsers as MutableList<User>).add(0, LoginAccountPrefs.user!!)

                                if (widget.st != null) {
                                    widget.st!!.simulCount++
                                } else {
                                    widget.st = St(1)
                                }
                            }
                            if (widget.st != null) {
                                Logger.d("totalSimulVal: " + widget.st!!.totalSimulVal)
                                widget.st!!.totalSimulVal++
                            } else {
                                widget.st = St(totalSimulVal = 1)
                            }
                            momentDetailAdapter.notifyItemChanged(index, moment)
                        } else {
                            if (!NetworkUtil.isFastClick()) {
                                ToastUtils.showToast("已对此累计同感${maxSimulVal}次了哦\n目前已达到您的上限")
                            }
                        }
                    }
                }
            }
        }

        override fun onShareClick(moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            ShareDialogFragment.newInstance(moment).show(childFragmentManager, "share")
        }

        override fun onLinkClick(index: Int, moment: Moment) {
            val userDto = LoginAccountPrefs.user
            if (!SimulDataPrefs.isValidLogin(userDto?.id)) {
                val intent = Intent(activity, SignInActivity::class.java)
                startActivity(intent)
                return
            }
            var link: Link? = null
            // The link is always taken from moment.post, even for a FEELING moment, and only the
            // first link is used; with no link the tap does nothing.
            val links = moment.post?.links
            if (links != null && links.isNotEmpty()) {
                link = links[0]
            }
            if (link == null) return

            // An AUDIO link is announced through LinkClickEvent and the current page's player is
            // paused, so the two do not play at once; other link types open MomentLinkActivity.
            if ("AUDIO" == link.type) {
                EventBus.getDefault().post(LinkClickEvent(0, link, null))
                when (moment.type) {
                    "FEELING" -> if (moment.feeling?.feeling != null && isVisible) {
                        when (moment.feeling!!.feeling!!.type) {
                            "VIDEO" -> {
                                // The hard cast assumes the holder at index is laid out and of
                                // this type; a missing or different holder makes the cast throw.
                                val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoControllerHolder
                                VideoViewManager.instance().add(viewHolder.videoView, "list")
                                viewHolder.videoView.pause()
                            }
                            "AUDIO" -> {
                                val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoHolder
                                VideoViewManager.instance().add(viewHolder.videoView, "list")
                                viewHolder.videoView.pause()
                            }
                        }
                    }
                    "POST" -> if (moment.post?.post != null && "VIDEO" == moment.post?.post!!.type) {
                        val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoControllerHolder
                        viewHolder.footerLayout.visibility = View.VISIBLE
                        viewHolder.authorInfoLayout.visibility = View.VISIBLE
                        VideoViewManager.instance().add(viewHolder.videoView, "list")
                        viewHolder.videoView.pause()
                    }
                }
            } else {
                val intent = Intent(activity, MomentLinkActivity::class.java)
                intent.putExtra("link", link)
                startActivity(intent)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Vertical paging, so each swipe moves one whole moment into view.
        layoutManager = ViewPagerLayoutManager(getContext2(), RecyclerView.VERTICAL)
        recycler_view.layoutManager = layoutManager
        recycler_view.isNestedScrollingEnabled = false

        momentDetailAdapter = MomentAdapter(requireActivity(), actionListener)
        // The adapter gets handler here; handleMessage then turns each click into an update
        // request.
        momentDetailAdapter.setClickHandler(handler)
        recycler_view.adapter = momentDetailAdapter
        layoutManager.setOnViewPagerListener(object : OnViewPagerListener {
            //触发播放页面   下拉或者上拉时
            override fun onPageSelected(index: Int, isDown: Boolean) {
                // Repeated callbacks for the page already on screen are ignored, so playback does
                // not restart and VIEW is not recorded twice.
                if (position == index) {
                    return
                }
                // Set before playback starts.
                position = index
                val moment = momentDetailAdapter.getMomentOrNull(index)
                Logger.d(moment.toString())
                if (moment != null) {
                    when (moment.type) {
                        "FEELING" -> if (moment.feeling?.feeling != null && isVisible) {
                            // Each page selection records one VIEW for the payload id; the !!
                            // calls assume the id and type are set.
                            stViewModel.recordShare(moment.feeling!!.feeling!!.id!!, moment.type!!, "VIEW", null, null)
                            when (moment.feeling!!.feeling!!.type) {
                                "VIDEO" -> {
                                    val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoControllerHolder
                                    VideoViewManager.instance().add(viewHolder.videoView, "list")
                                    viewHolder.videoView.start()
                                }
                                "AUDIO" -> {
                                    val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoHolder
                                    VideoViewManager.instance().add(viewHolder.videoView, "list")
                                    viewHolder.videoView.start()
                                }
                            }
                        }
                        "POST" -> if (moment.post?.post != null) {
                            stViewModel.recordShare(moment.post?.post?.id!!, moment.type!!, "VIEW", null, null)
                            if ("VIDEO" == moment.post!!.post!!.type) {
                                val viewHolder = recycler_view.findViewHolderForAdapterPosition(index) as VideoControllerHolder
                                viewHolder.footerLayout.visibility = View.VISIBLE
                                viewHolder.authorInfoLayout.visibility = View.VISIBLE
                                VideoViewManager.instance().add(viewHolder.videoView, "list")
                                viewHolder.videoView.start()
                            }
                        }
                    }
                }
            }

            //释放页面  下拉或者上拉时
            override fun onPageRelease(isDown: Boolean, index: Int) {
                // The index is used only to choose the branch; releaseByTag stops every "list"
                // player, not just the one for this page.
                val moment = momentDetailAdapter.getMomentOrNull(index)
                Logger.d(moment.toString())
                if (moment != null) {
                    when (moment.type) {
                        "FEELING" -> if (moment.feeling?.feeling != null) {
                            when (moment.feeling!!.feeling!!.type) {
                                "VIDEO" -> {
                                    VideoViewManager.instance().releaseByTag("list")
                                }
                                "AUDIO" -> {
                                    VideoViewManager.instance().releaseByTag("list")
                                }
                            }
                        }
                        "POST" -> if ("VIDEO" == moment.post?.post?.type) {
                            VideoViewManager.instance().releaseByTag("list")
                        }
                    }
                }
            }

            override fun onInitComplete() {
                // Playback for the start page starts here rather than in onPageSelected, because
                // the equality check there would skip the start index.
                val start = if (position < 0) 0 else position
                position = start
                val moment = momentDetailAdapter.getMomentOrNull(start)
                Logger.d(moment.toString())
                if (moment != null) {
                    when (moment.type) {
                        "FEELING" -> {
                            val feelingDto = moment.feeling?.feeling
                            if (feelingDto != null) {
                                stViewModel.recordShare(feelingDto.id!!, moment.type!!, "VIEW", null, null)
                                when (feelingDto.type) {
                                    "VIDEO" -> recycler_view.postDelayed({
                                        val viewHolder = recycler_view.findViewHolderForAdapterPosition(start) as? VideoControllerHolder
                                        if (viewHolder != null) {
                                            VideoViewManager.instance().add(viewHolder.videoView, "list")
                                            viewHolder.videoView.start()
                                            EventBus.getDefault().post(MomentPlayEvent(0, null))
                                        } else {
                                            Logger.d(moment)
                                        }
                                    }, 500)
                                    "AUDIO" -> {
                                        val viewHolder = recycler_view.findViewHolderForAdapterPosition(start) as? VideoHolder
                                        if (viewHolder != null) {
                                            VideoViewManager.instance().add(viewHolder.videoView, "list")
                                            viewHolder.videoView.start()
                                            EventBus.getDefault().post(MomentPlayEvent(0, null))
                                        }
                                    }
                                }
                            }
                        }
                        "POST" -> {
                            val postDto = moment.post?.post
                            if (postDto != null) {
                                stViewModel.recordShare(postDto.id!!, moment.type!!, "VIEW", null, null)
                                if ("VIDEO" == postDto.type) {
                                    recycler_view.postDelayed({
                                        val viewHolder = recycler_view.findViewHolderForAdapterPosition(start) as? VideoControllerHolder
                                        if (viewHolder != null) {
                                            VideoViewManager.instance().add(viewHolder.videoView, "list")
                                            viewHolder.videoView.start()
                                            EventBus.getDefault().post(MomentPlayEvent(0, null))
                                        }
                                    }, 500)
                                }
                                // Opened after playback is scheduled, with the same start index
                                // the adapter uses.
                                if (isComment) {
                                    CommentDialogFragment.newInstance(moment, start, "")
                                            .show(childFragmentManager, "comment")
                                }
                            }
                        }
                    }
                }
            }
        })

        // Items are added before scrolling so that the target position exists when
        // scrollToPosition runs.
        momentDetailAdapter.addMoments(moments)
        recycler_view.scrollToPosition(position)
    }

    /**
     * Built with the no-argument Handler constructor, so it handles messages on the looper of the
     * thread that constructs the fragment.
     */
    private val handler =
        @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                // obj carries the clicked moment; any other obj, including null, takes the reset
                // branch at the end.
                val moment = msg.obj as? Moment
                val position = msg.what
                // While a request is in flight, the click is held in queuedMoment, and the type
                // branches below skip sending.
                if (moment != null && isPending) {
                    queuedMoment = moment
                }
                if (moment != null) {
                    when (moment.type) {
                        "FEELING" -> {
                            val feeling = moment.feeling
                            // While a request is pending, the click is held and sent once the
                            // result arrives. The counts already raised in onSimulClick stay as shown.
                            if (feeling != null && !isPending) {
                                Logger.d("CurSimulVal: ${feeling.simul?.curSimulVal}")
                                // Sends the current cumulative curSimulVal, already raised in
                                // onSimulClick, so a queued click sent later carries every
                                // increment made in between.
                                momentViewModel.updateFeeling(feeling.simul?.curSimulVal
                                        ?: 0, feeling.activity?.id, feeling.feeling?.id
                                        ?: "", moment.type!!)
                                isPending = true
                                pendingMoment = moment
                            }
                        }
                        "POST" -> {
                            val widget = moment.post
                            if (widget != null && !isPending) {
                                Logger.d("CurSimulVal: ${widget.simul?.curSimulVal}")
                                momentViewModel.updateFeeling(widget.simul?.curSimulVal
                                        ?: 0, widget.activity?.id, widget.post?.id
                                        ?: "", moment.type!!)
                                isPending = true
                                pendingMoment = moment
                            }
                        }
                    }
                } else {
                    // A message with no moment only clears the adapter's click state.
                    momentDetailAdapter.resetClickState()
                }
            }
        }

}
