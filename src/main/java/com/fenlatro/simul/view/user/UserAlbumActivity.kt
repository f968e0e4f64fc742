/*
 * Shows a horizontally paged album of one user's media, starting at the index passed in the
 * launching intent, and lets a viewer who is not that user send "biu" taps. A single VideoView is
 * moved into whichever page settles when that page's type is "VIDEO", and released otherwise. Page
 * changes arrive from the snap helper's fling override, the idle-scroll listener and onResume, and
 * all of them lead to playVideo or stopVideo. Biu taps raise biuCount locally up to 20 and are
 * debounced through the BIU_API message. After 800 ms that message sends the count through
 * socialViewModel, and a successful reply reloads the profile, whose observer resets biuCount from
 * the server value.
 */
package com.fenlatro.simul.view.user

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.UserProfile
import app.common.arch.mvvm.ApiException as ApiError
import app.storage.UserManager
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.UserAlbumBinding
import app.util.ToastUtils
import app.util.VideoUtils
import app.viewmodel.SocialViewModel
import app.viewmodel.UserViewModel
import java.lang.ref.WeakReference
import xyz.doikki.videocontroller.StandardVideoController
import xyz.doikki.videocontroller.component.ErrorView
import xyz.doikki.videoplayer.player.VideoView
import xyz.doikki.videoplayer.player.BaseVideoView

class UserAlbumActivity : BaseActivity() {
    /**
     * Public because GifEndCallback reaches biuGif through it.
     */
    lateinit var binding: UserAlbumBinding
    private lateinit var layoutManager: LinearLayoutManager
    private var adapter: MediaPagerAdapter? = null
    var snapHelper: PagerSnapHelper? = null
    /**
     * One shared player, created once in onCreate and re-parented into the current page each time
     * a video plays.
     */
    lateinit var videoView: VideoView
    private lateinit var controller: StandardVideoController
    private lateinit var errorView: ErrorView
    private lateinit var userViewModel: UserViewModel

    /**
     * A missing extra becomes an empty string, which onCreate treats as blank.
     */
    private val userId: String by lazy {
        intent.getStringExtra("user_id").orEmpty()
    }
    /**
     * Running daily total shown as "+N"; seeded from the profile, capped at 20 by the tap handler,
     * and sent whole to the API rather than as a per-send delta.
     */
    var biuCount = 0
    private var isSelf = false
    private fun getLContext() = this

    private lateinit var socialViewModel: SocialViewModel

    /**
     * Incremented once per accepted tap and reset to 0 whenever biuLiveData emits.
     */
    private var biuClicksSinceSend = 0

    /**
     * Start index from the intent, or -1 when absent.
     */
    private var position = -1
    private var thumbnail: Media? = null
    private var thumbnails: List<Media>? = null
    /**
     * Index of the page last acted on; syncSnapPosition compares against it so an unchanged page
     * is not restarted.
     */
    private var shownPosition = -1

    /**
     * The isInitialized guard turns a call made before onCreate assigns the player into a no-op.
     */
    fun stopVideo() {
        if (::videoView.isInitialized) {
            videoView.release()
            if (videoView.isFullScreen) {
                videoView.stopFullScreen()
            }
        }
    }

    /**
     * Stops any current playback first, then looks up the laid-out page by adapter position. If
     * that page is not laid out, or its tag is not a ViewHolder, nothing plays, but the earlier
     * video has still been stopped.
     */
    fun playVideo(position: Int, media: Media) {
        stopVideo()
        val itemView = layoutManager.findViewByPosition(position)
        val viewHolder = itemView?.tag as? MediaPagerAdapter.ViewHolder
        viewHolder?.let {
            videoView.setUrl(media.url)
            controller.addControlComponent(it.prepareView, true)
            it.thumbView.visibility = View.GONE
            it.playButton.visibility = View.GONE
            // A View may have only one parent, and addView on a child that still has one throws,
            // so the player is detached from the previous page first.
            VideoUtils.removeFromParent(videoView)
            it.playerContainer.addView(videoView, 0)
            videoView.start()
        }
    }

    override fun getViewModelList(): List<BaseViewModel>? {
        val viewModels: MutableList<BaseViewModel> = mutableListOf()
        userViewModel = obtainViewModel(UserViewModel::class.java)
        viewModels.add(userViewModel)
        // Reveals the biu controls and replaces the local count with the server's daily value, or
        // 0 when rl or biuDailyVal is null; this overwrites the optimistic count after each send.
        userViewModel.profileLiveData.observe(this) { userProfile: UserProfile ->
            binding.biuContainer.visibility = View.VISIBLE
            biuCount = userProfile.rl?.biuDailyVal ?: 0
        }
        userViewModel.errorLiveData.observe(this) { error: ApiError ->
            ToastUtils.showToast(error.message.toString())
        }

        socialViewModel = obtainViewModel(SocialViewModel::class.java)
        viewModels.add(socialViewModel)
        // A successful biu triggers a profile reload, whose observer then resets biuCount.
        socialViewModel.biuLiveData.observe(this) {
            userViewModel.loadUserProfile(true, userId)
            biuClicksSinceSend = 0
        }
        socialViewModel.errorLiveData.observe(this) { error: ApiError ->
            ToastUtils.showToast(error.message.toString())
        }

        return viewModels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UserAlbumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setting shownPosition to the start index means the first idle-scroll event on that page
        // does not restart it.
        position = intent.getIntExtra("position", -1)
        shownPosition = position
        thumbnail = intent.getParcelableExtra("thumbnail")
        thumbnails = intent.getParcelableArrayListExtra("thumbnails")

        // With a blank id only a toast is shown and no profile loads. Your own album hides the biu
        // controls. Any other user's album loads the profile, and its observer reveals them.
        // userViewModel here must already be assigned by getViewModelList.
        if (userId.isBlank()) {
            ToastUtils.showToast("参数缺失")
        } else {
            isSelf = userId == UserManager.getCurrentUser()?.id
            if (isSelf) {
                binding.biuContainer.visibility = View.GONE
            } else {
                userViewModel.loadUserProfile(false, userId)
            }
        }

        videoView = VideoView(this)
        videoView.setEnableAudioFocus(false)
        videoView.setLooping(true)
        // Whenever the player falls back to STATE_IDLE, it is pulled out of the page that holds
        // it.
        videoView.setOnStateChangeListener(object : BaseVideoView.SimpleOnStateChangeListener() {
            override fun onPlayStateChanged(playState: Int) {
                if (playState == BaseVideoView.STATE_IDLE) {
                    VideoUtils.removeFromParent(videoView)
                }
            }
        })
        controller = StandardVideoController(this)
        errorView = ErrorView(this)
        controller.addControlComponent(errorView)
        controller.setEnableOrientation(true)
        videoView.setVideoController(controller)

        binding.back.setOnClickListener { finish() }

        layoutManager = LinearLayoutManager(getLContext(), RecyclerView.HORIZONTAL, false)
        binding.recyclerView.layoutManager = layoutManager
        adapter = MediaPagerAdapter(getLContext())
        binding.recyclerView.adapter = adapter

        val list = thumbnails
        if (!list.isNullOrEmpty()) {
            adapter?.setData(list)
        }
        // Example: position 2 with 10 items gives "3/10" and scrolls straight to the third page.
        if (position != -1 && !list.isNullOrEmpty()) {
            binding.indexText.visibility = View.VISIBLE
            binding.indexText.text = "${position + 1}/${list.size}"
            binding.recyclerView.scrollToPosition(position)
        } else {
            binding.indexText.visibility = View.GONE
        }

        snapHelper = object : PagerSnapHelper() {
            override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
                return super.findSnapView(layoutManager)
            }

            // Runs on a fling with the page the fling will land on, so the label and video switch
            // before scrolling ends.
            override fun findTargetSnapPosition(
                layoutManager: RecyclerView.LayoutManager?,
                velocityX: Int,
                velocityY: Int
            ): Int {
                val targetSnapPosition =
                    super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
                // Recording the target here makes the later idle-scroll sync see the same page and
                // skip a second playVideo.
                shownPosition = targetSnapPosition
                binding.indexText.text = "${targetSnapPosition + 1}/${thumbnails?.size ?: 0}"
                val data = adapter?.getItem(targetSnapPosition)
                if (data?.type == "VIDEO") {
                    playVideo(targetSnapPosition, data)
                } else {
                    stopVideo()
                }
                return targetSnapPosition
            }
        }
        snapHelper?.attachToRecyclerView(binding.recyclerView)
        // Covers slow drags that settle without a fling, when findTargetSnapPosition is not
        // called.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) syncSnapPosition(false)
            }
        })

        // The 500 ms delay gives the RecyclerView time to lay out the scrolled-to page so
        // playVideo can find it, and the RESUMED check skips playback if the screen has already
        // paused.
        Handler().postDelayed({
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@postDelayed
            thumbnail?.let {
                if (it.type == "VIDEO") {
                    playVideo(position, it)
                }
            }
        }, 500)

        // 加载动画
        val biuAnim = AnimationUtils.loadAnimation(getLContext(), R.anim.shake)
        // After the shake ends, the count label stays visible another 500 ms, then hides.
        biuAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                binding.biuCountText.postDelayed({
                    binding.biuCountText.clearAnimation()
                    binding.biuCountText.visibility = View.GONE
                }, 500)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        val biuGif = Glide.with(getLContext())
            .asGif()
            .load(R.drawable.ic_biu)
        biuGif.into(binding.biuGif)

        // 点击
        binding.biuButton.setOnClickListener {
            // The GIF and effect play on every tap, even once the daily cap is reached.
            binding.biuGif.visibility = View.VISIBLE
            binding.biuEffectView.start()

            // Example: at 19 a tap makes it 20 and is sent; the next tap goes to the else branch
            // and only shows the toast.
            if (biuCount < 20) {
                biuCount++
                biuClicksSinceSend++
                binding.biuCountText.startAnimation(biuAnim)
                binding.biuCountText.visibility = View.VISIBLE
                binding.biuCountText.text = "+${biuCount}"
                // Debounce: each tap cancels the pending send and schedules a new one, so taps 300
                // ms apart produce one request 800 ms after the last tap, carrying the final
                // count.
                if (handler.hasMessages(BIU_API)) {
                    handler.removeMessages(BIU_API)
                }
                handler.sendEmptyMessageDelayed(BIU_API, 800L)
            } else {
                biuCount = 20
                binding.biuCountText.clearAnimation()
                binding.biuCountText.visibility = View.GONE
                ToastUtils.showToast("今天对TA的biu已经用完啦\uD83D\uDC36")
            }

            // Reloads the GIF on each tap with a listener that limits it to one loop and registers
            // GifEndCallback to hide it at the end. Returning false lets Glide still put the
            // drawable into the view.
            val gif = Glide.with(getLContext())
                .asGif()
                .load(R.drawable.ic_biu)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable?,
                        model: Any?,
                        target: Target<GifDrawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        resource?.setLoopCount(1)
                        resource?.registerAnimationCallback(
                            GifEndCallback(
                                this@UserAlbumActivity
                            )
                        )
                        return false
                    }
                })
            gif.into(binding.biuGif)
        }
    }

    /**
     * findSnapView returns null when there are no children, and the method then returns. force
     * skips the same-page check.
     */
    private fun syncSnapPosition(force: Boolean) {
        val snapView = snapHelper?.findSnapView(layoutManager) ?: return
        val snapPosition = layoutManager.getPosition(snapView)
        if (!force && snapPosition == shownPosition) return
        shownPosition = snapPosition
        binding.indexText.text = "${snapPosition + 1}/${thumbnails?.size ?: 0}"
        val data = adapter?.getItem(snapPosition)
        if (data?.type == "VIDEO") playVideo(snapPosition, data) else stopVideo()
    }

    override fun onResume() {
        super.onResume()
        // Forced because onPause released the player even though the page did not change.
        syncSnapPosition(true)
    }

    override fun onPause() {
        super.onPause()
        // Releases the player, so onResume's forced sync has to call playVideo again.
        stopVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVideo()
    }

    companion object {
        private const val BIU_API = 10
    }

    private val handler = UserAlbumHandler(this)

    /**
     * Keeps only a WeakReference, so delayed messages do not keep a finished activity reachable;
     * if it is gone, the message is dropped.
     */
    class UserAlbumHandler(userAlbumActivity: UserAlbumActivity) : Handler() {
        private val activityRef: WeakReference<UserAlbumActivity> = WeakReference(userAlbumActivity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity: UserAlbumActivity = activityRef.get() ?: return
            with(activity) {
                // Sends the whole current biuCount, not the number of taps since the last send.
                socialViewModel.biu(userId, biuCount)
            }
        }
    }
}
