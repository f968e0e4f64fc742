/*
 * Shows a paged, swipe-refreshable list of moments and plays video in at most one cell at a time.
 * The list is chosen by a tag, a hash tag or a user id plus type. Arguments read in onCreate pick
 * the feed, loadMoments asks MomentViewModel for a page, and the LiveData observers set up in
 * getViewModelList pass the results to applyMoments. The scroll listener loads the next page at
 * the list end and picks the cell to play, while one VideoView is moved between cells by
 * playVideoAt and detached by releaseVideo on pause, stop or hide. Counter taps go to the server
 * one request at a time through momentHandler, sharing the simulPending flag and queuedMoment with
 * the result observers.
 */
package app.moment.feed

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.common.arch.mvvm.ApiException
import app.base.BaseAndroidXFragment
import app.storage.LoginAccountPrefs
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.event.LinkClickEvent
import app.event.MomentDeleteEvent
import app.event.MomentMuteEvent
import app.event.MomentPlayEvent
import app.event.MomentStopPlayEvent
import app.event.MomentUpdateEvent
import app.event.RefreshEvent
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
import app.util.NavigationRouter
import app.util.NetworkUtil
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
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.HashTag
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.PostPreview
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.Tag
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.fenlatro.simul.view.main.home.moment.MomentLinkActivity
import com.fenlatro.simul.view.moment.MomentDetailActivity
import com.fenlatro.simul.view.signin.SignInActivity
import com.fenlatro.simul.view.user.UserSimulMomentsActivity

import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.fragment_moment_feed.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Built through Factory.newInstance, so the feed source travels in the arguments Bundle; it is
 * registered on EventBus from onCreate to onDestroy.
 */
class MomentFeedFragment : BaseAndroidXFragment() {
    /**
     * Feed source fields, set only from arguments in onCreate. Each one present (hashTag,
     * selectedTag, a non-blank userId) issues its own load in loadMoments and gets its own
     * end-of-list check, so when several are set each one requests a page.
     */
    private var selectedTag: Tag? = null
    private var hashTag: HashTag? = null


    private lateinit var stViewModel: ShareViewModel

    private var userId: String? = null
    /**
     * Read with getInt, so a null type passed to newInstance arrives as -1, matches none of the 0
     * to 3 branches and loads nothing for the user id.
     */
    private var userType: Int? = null
    /**
     * For user types 1 to 3, only "POST" and "FEELING" are handled; any other value loads nothing.
     */
    private var momentType: String? = null


    private lateinit var momentPreviewAdapter: MomentAdapter

    /**
     * True while an updateFeeling request is in flight; set in momentHandler and cleared by the
     * feelingResult and errors observers.
     */
    private var simulPending = false
    /**
     * The errors observer leaves this in place, so a held moment is sent only after a later
     * feelingResult.
     */
    private var queuedMoment: Moment? = null

    /**
     * One player shared by all cells, created in onViewCreated and re-parented into whichever cell
     * plays; the !! uses elsewhere throw if they run before that.
     */
    private var mVideoView: VideoView<*>? = null
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Receives playingPosition each time the player goes idle.
     */
    private var savedPosition: Int = 0

    /**
     * Direction of the last onScrolled delta; the end-of-list check needs it, so settling at the
     * bottom after an upward scroll loads nothing.
     */
    private var scrollingDown = false

    /**
     * Blocks a second page request until the first one answers; set in loadMoments, cleared by
     * applyMoments and the errors observer.
     */
    private var loading = false

    private var scrollState = RecyclerView.SCROLL_STATE_IDLE

    /**
     * Adapter position of the cell holding the playing player, or -1 for none; playVideoAt skips a
     * position equal to this one.
     */
    private var playingPosition = -1

    private lateinit var momentViewModel: MomentViewModel

    private lateinit var mController: StandardVideoController

    private lateinit var mErrorView: ErrorView


    /**
     * Starts muted; applied to the player on STATE_PREPARED and mirrored into the adapter through
     * setVolumeOn.
     */
    private var muted = true


    /**
     * Every handler first checks the stored login id with SimulDataPrefs.isValidLogin and, if that
     * fails, opens SignInActivity instead of acting, so no dialog or screen here is reached while
     * logged out.
     */
    private val momentActionListener: MomentActionListener = object : MomentActionListener {
        override fun onUserClick(user: User) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            NavigationRouter.openProfile(
                    activity,
                    user.type.toString(),
                    user.id,
                    user.entityId)
        }

        override fun onArtistClick(artistProfile: ArtistProfile) {
            val loginUser = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isValidLogin(loginUser?.id)) {
                ArtistDetailFragment.newInstance(artistProfile).show(childFragmentManager, "artist_detail")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        // Opens the detail of the moment: ActivityDetailActivity for a feeling,
        // MomentDetailActivity with id and type extras for a post; any other type does nothing.
        override fun onMomentLike(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            when (moment.type) {
                "FEELING" -> {
                    val feeling = moment.feeling
                    if (feeling != null) {
                        // The !! means a feeling without an activity throws here.
                        val activityId = feeling.activity!!.id
                        val feelingId = feeling.feeling?.id
                        ActivityDetailActivity.start(activity, activityId, feelingId)
                    }
                }
                "POST" -> {
                    val post: PostPreview? = moment.post
                    if (post != null) {
                        val intent = Intent(activity, MomentDetailActivity::class.java)
                        intent.putExtra("id", post.post?.id)
                        intent.putExtra("type", moment.type)
                        startActivity(intent)
                    }
                }
            }
        }

        override fun onMomentUnlike(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            // Passes the selected tag id, which is null for hash tag and user feeds.
            val fragment = MomentActionDialog.create(moment, position, selectedTag?.id)
            fragment.show(childFragmentManager, "more_opt")

        }

        override fun onMomentComment(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            MomentUsersDialog.newInstance(moment).show(childFragmentManager, "simul_users")
        }

        override fun onMomentDelete(moment: Moment) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            val intent = Intent(activity, UserSimulMomentsActivity::class.java)
            intent.putExtra("moment", moment)
            startActivity(intent)

        }

        override fun onMomentShare(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            // Only the first link of a post is used; moments without a post or without links do
            // nothing.
            moment.post?.let {
                if (!it.links.isNullOrEmpty()) {
                    val link = it.links!![0]
                    if (link.type == "AUDIO") {
                        // An audio link without a resource URL falls back to the link screen, like
                        // every other link type.
                        if (TextUtils.isEmpty(link.resourceUrl)) {
                            val intent = Intent(activity, MomentLinkActivity::class.java)
                            intent.putExtra("link", link)
                            startActivity(intent)
                        } else {
                            // An audio link with a resource URL plays in place. Its boolean stored
                            // under the link id is flipped (false becomes true on the first tap),
                            // a LinkClickEvent is broadcast, and onMomentVisibilityChanged with
                            // visible true sets the video player to muted.
                            val playing = SimulDataPrefs.getBoolean(link.id!!)
                            SimulDataPrefs.put(link.id!!, !playing)
                            EventBus.getDefault().post(LinkClickEvent(0, link, null))
                            onMomentVisibilityChanged(moment, position, true)
                        }
                    } else {
                        val intent = Intent(activity, MomentLinkActivity::class.java)
                        intent.putExtra("link", link)
                        startActivity(intent)
                    }
                }
            }
        }

        override fun onMomentReport(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            // Only SIMUL moments react, opening the detail of the simuled post or feeling; other
            // types are ignored.
            if (moment.type == "SIMUL") {
                moment.simul?.let {
                    when (it.type) {
                        "POST" -> {
                            val simuledPost: PostPreview? = it.simuledPost
                            if (simuledPost != null) {
                                val intent = Intent(activity, MomentDetailActivity::class.java)
                                intent.putExtra("id", simuledPost.post?.id)
                                intent.putExtra("type", "POST")
                                startActivity(intent)
                            }
                        }
                        "FEELING" -> {
                            val simuledFeeling: FeelingPreview? = it.simuledFeeling
                            if (simuledFeeling != null) {
                                val activityId = simuledFeeling.activity!!.id
                                val feelingId = simuledFeeling.feeling?.id
                                ActivityDetailActivity.start(activity, activityId, feelingId)
                            }
                        }
                    }
                }
            }

        }

        override fun onMomentHide(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            // Opens the moment's activity without a feeling id, taking the activity from the post,
            // the feeling or the activity part, depending on type.
            when (moment.type) {
                "POST" -> {
                    val post = moment.post
                    ActivityDetailActivity.start(activity, post?.activity?.id, null)
                }
                "FEELING" -> {
                    val feeling = moment.feeling
                    ActivityDetailActivity.start(activity, feeling?.activity?.id, null)
                }
                "ACTIVITY" -> {
                    ActivityDetailActivity.start(activity, moment.activity?.activity?.id, null)
                }
            }
        }


        override fun onMomentPin(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            CommentDialogFragment.newInstance(moment, position, selectedTag?.id).show(childFragmentManager, "comment")
        }


        override fun onMomentSave(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            val activityId = moment.activity?.activity?.id
            // activityId!! throws for moments that have no activity part.
            SimulUsersFragment.newInstance(activityId!!).show(childFragmentManager, "wang_to_user")
        }

        override fun onMomentFavorite(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            moment.post?.let {
                // Opens the first link of the post in MomentLinkActivity; posts without links do
                // nothing.
                if (!it.links.isNullOrEmpty()) {
                    val link = it.links!![0]
                    val intent = Intent(activity, MomentLinkActivity::class.java)
                    intent.putExtra("link", link)
                    startActivity(intent)
                }
            }
        }

        // Shows the preview dialog to logged-in users and sends everyone else to sign-in.
        override fun onFeelingPreviewClick(feelingPreview: FeelingPreview) {
            val loginUser = LoginAccountPrefs.getUser()
            if (SimulDataPrefs.isValidLogin(loginUser?.id)) {
                FeelingPreviewDialog.newInstance(feelingPreview).show(childFragmentManager, "activity_preview")
            } else {
                startActivity(Intent(activity, SignInActivity::class.java))
            }
        }

        override fun onMomentImageClick(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }
            ShareDialogFragment.newInstance(moment).show(childFragmentManager, "share")
        }


        override fun onMomentMore(moment: Moment, position: Int) {
            val loginUser = LoginAccountPrefs.getUser()
            if (!SimulDataPrefs.isValidLogin(loginUser?.id)) {
                startActivity(Intent(activity, SignInActivity::class.java))
                return
            }

            // Per-user cap on counted taps for one item, read from a string pref; it defaults to
            // 20, and Integer.parseInt throws NumberFormatException if the stored value is not an
            // integer.
            val maxSimulVal = Integer.parseInt(SimulDataPrefs.getString("user.privilege.maxSimulVal", "20"))

            // Applies the tap locally; momentHandler later sends the curSimulVal it finds on this
            // object. Example with a cap of 20: curSimulVal 19 becomes 20 and the cell refreshes,
            // then the next tap finds 20 not below 20 and shows the limit toast, unless
            // NetworkUtil.isFastClick reports a rapid repeat.
            when (moment.type) {
                "FEELING" -> {
                    val feeling = moment.feeling
                    if (feeling != null) {
                        Logger.d(feeling.simul!!.curSimulVal.toString())
                        if (feeling.simul!!.curSimulVal < maxSimulVal) {
                            feeling.simul!!.curSimulVal = feeling.simul!!.curSimulVal + 1
                            // On the first counted tap for this item, it is marked, the logged-in
                            // user is put at the front of simulUsers, and simulCount goes up by
                            // one, or St(1) is created when there are no stats.
                            if (feeling.simul != null && feeling.simul!!.isSimul == 0) {
                                feeling.simul?.isSimul = 1
                                if (feeling.simulUsers == null) {
                                    feeling.simulUsers = ArrayList()
                                }
                                (feeling.simulUsers as MutableList<User>).add(0, LoginAccountPrefs.getUser()!!)
                                if (feeling.st != null) {
                                    feeling.st!!.simulCount = feeling.st!!.simulCount + 1
                                } else {
                                    feeling.st = St(1)
                                }
                            }
                            // Every counted tap, first or not, adds one to totalSimulVal, creating
                            // the stats when they are missing.
                            if (feeling.st != null) {
                                Logger.d("totalSimulVal: ${feeling.st!!.totalSimulVal}")
                                feeling.st!!.totalSimulVal = feeling.st!!.totalSimulVal + 1
                            } else {
                                feeling.st = St(totalSimulVal = 1)
                            }
                            // The moment is passed as a payload, so the adapter gets a
                            // partial-change notification for this position rather than a full
                            // rebind request.
                            momentPreviewAdapter.notifyItemChanged(position, moment)
                        } else if (!NetworkUtil.isFastClick()) {
                            ToastUtils.showToast("已对此累计同感${maxSimulVal}次了哦\n目前已达到您的上限")
                        }
                    }
                }
                "POST" -> {
                    // Same counting as the feeling branch, applied to the post preview and its own
                    // simul and stats.
                    val post = moment.post
                    if (post != null) {
                        Logger.d(post.simul!!.curSimulVal.toString())
                        if (post.simul!!.curSimulVal < maxSimulVal) {
                            post.simul!!.curSimulVal = post.simul!!.curSimulVal + 1
                            if (post.simul != null && post.simul!!.isSimul == 0) {
                                post.simul?.isSimul = 1
                                if (post.simulUsers == null) {
                                    post.simulUsers = ArrayList()
                                }
                                (post.simulUsers as MutableList<User>).add(0, LoginAccountPrefs.getUser()!!)
                                if (post.st != null) {
                                    post.st!!.simulCount = post.st!!.simulCount + 1
                                } else {
                                    post.st = St(1)
                                }
                            }
                            if (post.st != null) {
                                Logger.d("totalSimulVal: ${post.st!!.totalSimulVal}")
                                post.st!!.totalSimulVal = post.st!!.totalSimulVal + 1
                            } else {
                                post.st = St(totalSimulVal = 1)
                            }
                            momentPreviewAdapter.notifyItemChanged(position, moment)
                        } else if (!NetworkUtil.isFastClick()) {
                            ToastUtils.showToast("已对此累计同感${maxSimulVal}次了哦\n目前已达到您的上限")
                        }
                    }
                }
            }

        }

        // Stores the visible flag as the mute state, pushes it to the player and the adapter, and
        // broadcasts MomentPlayEvent when unmuted; throws if the player has not been created yet.
        override fun onMomentVisibilityChanged(moment: Moment, position: Int, visible: Boolean) {
            muted = visible

            mVideoView!!.setMute(muted)
            momentPreviewAdapter.setVolumeOn(muted)
            if (!muted) {
                EventBus.getDefault().post(MomentPlayEvent(0, null))
            }
        }

    }


    /**
     * Drives paging and autoplay; onViewCreated clears the other scroll listeners before adding
     * this one.
     */
    val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        // Plays the first item whose media area is fully visible, releasing the player otherwise.
        private fun checkVisibleItems(recyclerView: RecyclerView?) {
            if (recyclerView == null) {
                return
            }
            // Children are checked in layout order, top first, so the highest fully visible media
            // area wins.
            for (i in 0 until recyclerView.childCount) {
                val lastChild = recyclerView.getChildAt(i)
                if (lastChild != null) {
                    val holder = lastChild.tag
                    if (holder is FeedViewHolder) {
                        val visibleRect = Rect()
                        // The rect is in the container's own coordinates, so full visibility means
                        // top 0 and bottom equal to height. Example: a 600 px area with its upper
                        // 100 px scrolled off gives top 100 and is skipped.
                        holder.gridContainer.getLocalVisibleRect(visibleRect)
                        val height = holder.gridContainer.height
                        Logger.d("height: $height" + " --rect.top: ${visibleRect.top}" + "--rect.bottom: ${visibleRect.bottom}")
                        if (visibleRect.top == 0 && visibleRect.bottom == height) {
                            // The holder's viewType is passed on, and playVideoAt uses it as an
                            // adapter position.
                            playVideoAt(holder.viewType)
                            return
                        }
                    } else if (holder is CardViewHolder) {
                        val visibleRect = Rect()
                        holder.gridContainer.getLocalVisibleRect(visibleRect)
                        val height = holder.gridContainer.height
                        Logger.d("height: $height" + " --rect.top: ${visibleRect.top}" + "--rect.bottom: ${visibleRect.bottom}")
                        if (visibleRect.top == 0 && visibleRect.bottom == height) {
                            playVideoAt(holder.viewType)
                            return
                        }
                    }
                }
            }
            // When no media area is fully visible, whatever is playing stops.
            releaseVideo()
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            scrollState = newState

            // Work happens only when scrolling settles, not on every scroll frame.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                val totalItemCount = layoutManager.itemCount
                val lastItemIndex = totalItemCount - 1
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                // The end is reached when the last visible row is the final adapter item and the
                // last movement was downward. Example: 20 items, last visible position 19 and a
                // positive previous dy, so the next page is requested.
                if (lastVisibleItemPosition == lastItemIndex && scrollingDown) {
                    // end has been reached
                    if (hashTag != null) {
                        // A page is available only when hasNextPage equals 1; a missing page
                        // object compares false and shows the no-more toast.
                        val hasMore = momentViewModel.hashTagPage?.hasNextPage == 1
                        if (hasMore) {
                            if (!loading) {
                                loadMoments(false)
                            }
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    }

                    if (selectedTag != null) {
                        val hasMore = momentViewModel.tagPage?.hasNextPage == 1
                        if (hasMore) {
                            if (!loading) {
                                loadMoments(false)
                            }
                        } else {
                            ToastUtils.showToast("没有更多了")
                        }
                    }

                    // User feeds pick their page object the same way loadMoments picks the
                    // request: type 0 uses userPage, and types 1 to 3 use feedPage for FEELING and
                    // userMomentsPage for POST.
                    if (!userId.isNullOrBlank()) {
                        when (userType) {
                            0 -> {
                                val hasMore = momentViewModel.userPage?.hasNextPage == 1
                                if (hasMore) {
                                    if (!loading) {
                                        loadMoments(false)
                                    }
                                } else {
                                    ToastUtils.showToast("没有更多了")
                                }
                            }
                            1 -> {
                                when (momentType) {
                                    "FEELING" -> {
                                        val hasMore = momentViewModel.feedPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val hasMore = momentViewModel.userMomentsPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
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
                                        val hasMore = momentViewModel.feedPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val hasMore = momentViewModel.userMomentsPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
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
                                        val hasMore = momentViewModel.feedPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
                                            }
                                        } else {
                                            ToastUtils.showToast("没有更多了")
                                        }
                                    }
                                    "POST" -> {
                                        val hasMore = momentViewModel.userMomentsPage?.hasNextPage == 1
                                        if (hasMore) {
                                            if (!loading) {
                                                loadMoments(false)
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

                // Runs on every settle, after any page request, so autoplay is checked again each
                // time.
                checkVisibleItems(recyclerView)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Only the latest delta is kept; a dy of zero counts as not moving down.
            scrollingDown = dy > 0
        }
    }


    /**
     * Given to the adapter in onViewCreated; the feelingResult observer also posts held moments to
     * it.
     */
    private val momentHandler: Handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            // A non-Moment object yields null here and takes the reset branch, the same as a
            // missing object.
            val moment = msg.obj as? Moment?
            val senderId = msg.what
            if (moment == null) {
                momentPreviewAdapter.resetClickState()
            } else {
                // While a request is pending, the moment is stored, and both branches below skip
                // sending because they test simulPending.
                if (simulPending) {
                    queuedMoment = moment
                }
                when (moment.type) {
                    "FEELING" -> {
                        val feeling = moment.feeling
                        // simulPending allows one updateFeeling call in flight. The last message
                        // arriving meanwhile is held and sent once the result arrives. Only the
                        // feelingResult and errors observers clear the flag.
                        if (feeling != null && !simulPending) {
                            Logger.d("CurSimulVal: " + feeling.simul!!.curSimulVal)
                            // Sends the current count rather than a delta, so a held moment
                            // carries every tap made while the earlier request was in flight.
                            momentViewModel.updateFeeling(feeling.simul!!.curSimulVal, feeling.activity!!.id!!, feeling.feeling!!.id!!, moment.type!!)
                            simulPending = true
                        }
                    }
                    "POST" -> {
                        val post = moment.post
                        if (post != null && !simulPending) {
                            Logger.d("CurSimulVal: " + post.simul!!.curSimulVal)
                            // Here the post's activity id may be null, unlike the feeling branch,
                            // which requires one.
                            momentViewModel.updateFeeling(post.simul!!.curSimulVal, post.activity?.id, post.post!!.id!!, moment.type!!)
                            simulPending = true
                        }
                    }
                }
            }
        }
    }


    /**
     * A showing refresh spinner marks these results as a fresh first page, so the list is cleared
     * before appending; otherwise they are appended as the next page. An empty result after a
     * refresh hides the list and shows the empty tips.
     */
    private fun applyMoments(moments: List<Moment>) {
        loading = false
        if (swipe_refresh_layout.isRefreshing) {
            swipe_refresh_layout.isRefreshing = false
            momentPreviewAdapter.clear()
        }
        momentPreviewAdapter.appendMoments(moments)
        if (momentPreviewAdapter.itemCount > 0) {
            recycler_view.visibility = View.VISIBLE
            empty_tips.visibility = View.GONE
        } else {
            recycler_view.visibility = View.GONE
            empty_tips.visibility = View.VISIBLE
        }

    }

    /**
     * The spinner is shown only for a refresh, and applyMoments later uses that to tell a refresh
     * from a next page. Swipe refresh stays enabled for tag and hash tag feeds and is turned off
     * for user feeds.
     */
    private fun loadMoments(refresh: Boolean) {
        loading = true
        swipe_refresh_layout.isRefreshing = refresh

        hashTag?.let {
            swipe_refresh_layout.isEnabled = true
            momentViewModel.loadHashTagMoments(refresh, it)
        }

        selectedTag?.let {
            swipe_refresh_layout.isEnabled = true
            momentViewModel.loadTagMoments(refresh, it.id!!, SimulDataPrefs.getString("located_city_code"), "Equal")
        }

        if (!userId.isNullOrBlank()) {
            when (userType) {
                0 -> {
                    swipe_refresh_layout.isEnabled = false
                    // User loaders receive the negation of refresh, which is true for a next-page
                    // request.
                    momentViewModel.loadUserFeed(!refresh, userId!!)
                }
                1 -> {
                    swipe_refresh_layout.isEnabled = false
                    // For types 1 to 3, POST loads the user's own moments, and FEELING loads
                    // entity moments with entity type ARTIST, VENUE or BRAND for types 1, 2 and 3.
                    when (momentType) {
                        "POST" -> {
                            momentViewModel.loadUserMoments(!refresh, userId!!)
                        }
                        "FEELING" -> {
                            momentViewModel.loadEntityMoments(!refresh, userId!!, "ARTIST", null)
                        }
                    }
                }
                2 -> {
                    swipe_refresh_layout.isEnabled = false
                    when (momentType) {
                        "POST" -> {
                            momentViewModel.loadUserMoments(!refresh, userId!!)
                        }
                        "FEELING" -> {
                            momentViewModel.loadEntityMoments(!refresh, userId!!, "VENUE", null)
                        }
                    }
                }
                3 -> {
                    swipe_refresh_layout.isEnabled = false
                    when (momentType) {
                        "POST" -> {
                            momentViewModel.loadUserMoments(!refresh, userId!!)
                        }
                        "FEELING" -> {
                            momentViewModel.loadEntityMoments(!refresh, userId!!, "BRAND", null)
                        }
                    }
                }
            }

        }

    }

    /**
     * Releases the player, then drops it from the shared VideoViewManager only if the "list" slot
     * still holds this fragment's player, so another feed's registered player is kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseVideo()
        if (VideoViewManager.instance().get("list") === mVideoView) {
            VideoViewManager.instance().remove("list")
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }


    companion object Factory {
        @JvmStatic
        fun newInstance(tag: Tag? = null, hashTag: HashTag? = null, userId: String? = null, userType: Int? = null, momentType: String? = null): MomentFeedFragment {
            val fragment = MomentFeedFragment()
            val args = Bundle()
            args.putParcelable("tag", tag)
            args.putParcelable("hash_tag", hashTag)
            args.putString("user_id", userId)
            args.putInt("user_type", userType ?: -1)
            args.putString("moment_type", momentType)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Creates both view models, adds them to the returned list and subscribes observers with this
     * fragment as the lifecycle owner. All four moment streams lead to applyMoments, so whichever
     * load was issued fills the same adapter.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val models = ArrayList<EventViewModel>()

        stViewModel = getViewModel(ShareViewModel::class.java)
        models.add(stViewModel)

        // Share results and share errors are only logged.
        stViewModel.shareMsg.observe(this, MsgObserver)
        stViewModel.error.observe(this, ErrorObserver)

        momentViewModel = getViewModel(MomentViewModel::class.java)
        models.add(momentViewModel)

        momentViewModel.tagMoments.observe(this, object : Observer<List<Moment>> {
            override fun onChanged(t: List<Moment>) {
                applyMoments(t)
            }
        })

        momentViewModel.feedMoments.observe(this, object : Observer<List<Moment>> {
            override fun onChanged(t: List<Moment>) {
                applyMoments(t)
            }
        })

        momentViewModel.entityMoments.observe(this, object : Observer<List<Moment>> {
            override fun onChanged(t: List<Moment>) {
                applyMoments(t)
            }
        })

        momentViewModel.userMoments.observe(this, object : Observer<List<Moment>> {
            override fun onChanged(t: List<Moment>) {
                applyMoments(t)
            }

        })

        // A finished counter request clears the adapter's click state and the pending flag, then
        // posts any held moment back to momentHandler with what 0. The flag is cleared first, so
        // the handler sends that moment instead of holding it again.
        momentViewModel.feelingResult.observe(this, object : Observer<Msg> {
            override fun onChanged(t: Msg) {
                momentPreviewAdapter.resetClickState()
                simulPending = false
                queuedMoment?.let {
                    queuedMoment = null
                    momentHandler.obtainMessage(0, it).sendToTarget()
                }
            }
        })



        // A failed request ends loading and the spinner and clears the pending flag; a held moment
        // waits for a later feelingResult.
        momentViewModel.errors.observe(this, object : Observer<ApiException> {
            override fun onChanged(t: ApiException) {
                loading = false
                if (swipe_refresh_layout.isRefreshing) {
                    swipe_refresh_layout.isRefreshing = false
                }
                momentPreviewAdapter.resetClickState()
                simulPending = false
            }
        })

        return models
    }

    /**
     * Subscribers run on the main thread, so they can touch the adapter and player directly; each
     * needs onViewCreated to have created them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentDeleteEvent(momentDeleteEvent: MomentDeleteEvent) {
        Logger.d("接收到Moment删除事件")
        momentPreviewAdapter.removeMoment(momentDeleteEvent.moment)
    }

    /**
     * Any mute event forces the player and the adapter's volume state to muted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentMuteEvent(momentMuteEvent: MomentMuteEvent) {
        muted = true
        mVideoView!!.setMute(muted)
        momentPreviewAdapter.setVolumeOn(muted)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentUpdateEvent(momentUpdateEvent: MomentUpdateEvent) {
        Logger.d("接收到Moment更新事件" + "${momentUpdateEvent.moment}")
        momentPreviewAdapter.updateMoment(momentUpdateEvent.moment)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun momentStopPlayEvent(momentStopPlayEvent: MomentStopPlayEvent) {
        // Only stop events whose source is "all" release the player.
        if ("all" == momentStopPlayEvent.source) {
            Logger.d("${selectedTag?.name}" + "收到停止播放视频通知")
            releaseVideo()
        }

    }

    /**
     * Reloads from the first page with the spinner, without checking the loading flag the way
     * onRefresh does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(refreshEvent: RefreshEvent) {
        Logger.d("refresh_data_event...")
        loadMoments(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The isRegistered guard is needed because EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        arguments?.let {
            selectedTag = it.getParcelable("tag")
            Logger.d(selectedTag)
            hashTag = it.getParcelable("hash_tag")
            Logger.d(hashTag)
            userId = it.getString("user_id")
            Logger.d(userId.toString())
            userType = it.getInt("user_type")
            momentType = it.getString("moment_type")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_moment_feed, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(getContext2())
        recycler_view.layoutManager = layoutManager
        momentPreviewAdapter = MomentAdapter(getContext2())
        momentPreviewAdapter.setItemClickListener(momentActionListener)
        momentPreviewAdapter.setHandler(momentHandler)
        recycler_view.adapter = momentPreviewAdapter
        // Adds the divider only when none is present, so running this again on the same list does
        // not stack dividers.
        if (recycler_view.itemDecorationCount == 0) {
            val dividerDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
            dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_decoration)!!)
            recycler_view.addItemDecoration(dividerDecoration)
        }
        // Clearing first leaves scrollListener as the only scroll listener.
        recycler_view.clearOnScrollListeners()

        recycler_view.addOnScrollListener(scrollListener)

        swipe_refresh_layout.setColorSchemeColors(Color.parseColor("#FFED5167"))

        // Pull-to-refresh stops playback first and reloads only when no load is running.
        swipe_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                releaseVideo()
                if (!loading) {
                    loadMoments(true)
                }
            }
        })

        // A new player for each created view: audio focus handling off, looping on, center-crop
        // scaling.
        mVideoView = VideoView<AbstractPlayer>(requireContext())
        mVideoView!!.setEnableAudioFocus(false)
        mVideoView!!.setLooping(true)
        mVideoView!!.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP)
        mVideoView!!.setOnStateChangeListener(object : VideoView.SimpleOnStateChangeListener() {
            override fun onPlayStateChanged(playState: Int) {
                when (playState) {
                    // When the player goes idle it is taken out of its cell, its position is kept
                    // in savedPosition, and playingPosition becomes -1.
                    VideoView.STATE_IDLE -> {
                        VideoUtils.removeFromParent(mVideoView!!)
                        savedPosition = playingPosition
                        playingPosition = -1
                    }
                    // The mute state is applied once media is prepared, so a mute change made
                    // during preparation still takes effect.
                    VideoView.STATE_PREPARED -> {
                        mVideoView!!.setMute(muted)
                        momentPreviewAdapter.setVolumeOn(muted)
                    }

                }
            }
        })
        // The controller gets an error component, and orientation switching is turned off.
        mController = StandardVideoController(requireActivity())
        mErrorView = ErrorView(activity)
        mController.addControlComponent(mErrorView)
        mController.setEnableOrientation(false)
        mVideoView!!.setVideoController(mController)


        // The first load shows the spinner, so its results clear the list and then fill it.
        loadMoments(true)
    }

    /**
     * Plays the video at the given adapter position, preferring the feeling over the post when a
     * moment has both. A VIEW share is recorded for any such item, even when it is not a video or
     * its cell is not laid out. Playback needs a FeedViewHolder or CardViewHolder tag on the cell
     * and type VIDEO, and only the first media entry is played.
     */
    private fun playVideoAt(playing: Int) {
        if (playingPosition == playing) {
            return
        }
        // Any other playing cell is released first, so only one video plays.
        if (playingPosition != -1) {
            releaseVideo()
        }
        val moment = momentPreviewAdapter.getMoment(playing)
        if (moment.feeling?.feeling != null) {
            val feeling = moment.feeling!!.feeling
            val lm = layoutManager
            val firstVisibleItem = lm.findViewByPosition(playing)
            val viewHolder = firstVisibleItem?.tag as? FeedViewHolder
            stViewModel.recordShare(feeling!!.id!!, "FEELING", "VIEW", null, null)
            if (viewHolder != null && "VIDEO" == feeling.type) {
                if (!muted) {
                    EventBus.getDefault().post(MomentPlayEvent(0, null))
                }
                mVideoView!!.setUrl(feeling.media!![0].url)
                mController.addControlComponent(viewHolder.playerView, true)
                // Tapping the player opens the feeling's activity detail.
                viewHolder.playerView.setOnClickListener {
                    ActivityDetailActivity.start(getContext2(), feeling.activityId, feeling.id)
                }
                // The player is detached from its previous cell and added at index 0 of this
                // container, so it draws beneath the container's other children.
                VideoUtils.removeFromParent(mVideoView!!)
                viewHolder.gridContainer.addView(mVideoView, 0)
                val vm = VideoViewManager.instance()
                // onDestroy checks this "list" registration before removing the player.
                vm.add(mVideoView, "list")
                Logger.d("${feeling.media?.get(0)?.url}" + "开始播放" + playing)
                mVideoView!!.start()
                // Set only after start, so an item without video leaves playingPosition at -1
                // after the release above.
                playingPosition = playing
            }
        } else if (moment.post?.post != null) {
            val post = moment.post!!.post
            val lm = layoutManager
            val firstVisibleItem = lm.findViewByPosition(playing)
            val viewHolder = firstVisibleItem?.tag as? CardViewHolder
            stViewModel.recordShare(post!!.id!!, "POST", "VIEW", null, null)
            if (viewHolder != null && "VIDEO" == post.type) {
                if (!muted) {
                    EventBus.getDefault().post(MomentPlayEvent(0, null))
                }
                mVideoView!!.setUrl(post.media!![0].url)
                mController.addControlComponent(viewHolder.playerView, true)
                // Tapping the post's player opens the detail screen that matches the moment type.
                viewHolder.playerView.setOnClickListener {
                    when (moment.type) {
                        "POST" -> {
                            val postPreview: PostPreview? = moment.post
                            if (postPreview != null) {
                                val intent = Intent(activity, MomentDetailActivity::class.java)
                                intent.putExtra("id", postPreview.post?.id)
                                intent.putExtra("type", moment.type)
                                startActivity(intent)
                            }
                        }
                        "FEELING" -> {
                            val feeling = moment.feeling
                            if (feeling != null) {
                                val activityId = feeling.activity!!.id!!
                                val feelingId = feeling.feeling?.id
                                ActivityDetailActivity.start(activity, activityId, feelingId)
                            }
                        }
                    }
                }
                VideoUtils.removeFromParent(mVideoView!!)
                viewHolder.gridContainer.addView(mVideoView, 0)
                val vm = VideoViewManager.instance()
                vm.add(mVideoView, "list")
                Logger.d("${post.media!![0].url}" + "开始播放" + playing)
                mVideoView!!.start()
                playingPosition = playing
            }
        }

    }


    /**
     * Does nothing before the player exists. Otherwise it releases the player, leaves full screen
     * and resets playingPosition, so the next playVideoAt for the same cell is not skipped.
     */
    private fun releaseVideo() {
        if (mVideoView != null) {
            mVideoView!!.release()
            if (mVideoView!!.isFullScreen) {
                mVideoView!!.stopFullScreen()
            }
            playingPosition = -1
        }
    }


    /**
     * Playback stops whenever the fragment is hidden, not visible to the user, paused or stopped.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Logger.d("onHiddenChanged:$hidden")
        if (hidden) {
            releaseVideo()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Logger.d("setUserVisibleHint$isVisibleToUser")
        if (!isVisibleToUser) {
            releaseVideo()
        }
    }


    override fun onStop() {
        super.onStop()
        releaseVideo()
    }

    override fun onPause() {
        super.onPause()
        releaseVideo()
    }
}
