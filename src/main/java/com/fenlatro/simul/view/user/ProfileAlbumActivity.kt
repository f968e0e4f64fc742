/*
 * Shows one user's album as a horizontal, snapping carousel, plays the item that settles in view
 * if it is a video, and lets a viewer send "biu" to another user. Intent extras give the user id,
 * the start position, the start thumbnail and the list; snap and idle-scroll events update
 * shownPosition, the index label and playback through playVideoAt and stopVideo, which move a
 * single VideoView between item containers. Biu taps raise biuCount locally up to a cap, and a
 * weakly held handler debounces them into one SocialViewModel request. A successful response
 * reloads the profile, and the profile observer then overwrites biuCount with the server's daily
 * value. onCreate uses userViewModel right after super.onCreate, so getViewModels must have run by
 * then.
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
import b.w.a.r
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.Thumbnail
import com.fenlatro.simul.model.UserProfile
import shared.app.core.base.ApiException
import shared.app.core.base.user.UserManager
import shared.app.core.base.viewmodel.BaseViewModel
import com.fenlatro.simul.databinding.ProfileAlbumBinding
import shared.app.core.util.ToastUtils
import shared.app.core.util.VideoUtils
import shared.app.core.ui.profile.adapter.AlbumAdapter
import shared.app.core.viewmodel.SocialViewModel
import shared.app.core.viewmodel.UserViewModel
import xyz.doikki.videocontroller.StandardVideoController
import xyz.doikki.videocontroller.component.ErrorView
import xyz.doikki.videoplayer.player.VideoView
import java.lang.ref.WeakReference

class ProfileAlbumActivity : BaseActivity() {
    companion object {
        /**
         * Daily cap on biu for one target user; a tap that finds the count already at or above it
         * only shows a toast.
         */
        private const val EXTRA_MAX_BIU = 20
        /**
         * Identifies the pending debounce message; each accepted tap removes the pending one, so
         * only the last tap within the delay reaches the server.
         */
        private const val MSG_BIU_DEBOUNCE = 10
        /**
         * Loaded as a GIF into biuGifView once in onCreate and again on every biu tap.
         */
        private const val GIF_DURATION_ID = 2131231166
    }

    lateinit var binding: ProfileAlbumBinding
    private lateinit var layoutManager: LinearLayoutManager
    private var albumAdapter: AlbumAdapter? = null
    /**
     * Snaps the carousel to one item; its overridden target lookup also updates the index label
     * and playback.
     */
    private var snapHelper: r? = null

    /**
     * Stays -1 when the position extra is missing, and the index label is then hidden.
     */
    private var initialPosition: Int = -1
    private var initialThumbnail: Thumbnail? = null
    private var thumbnails: List<Thumbnail>? = null

    /**
     * Blank when the extra is missing; onCreate then shows a toast and skips both the self check
     * and profile loading, so the biu layout keeps its default visibility.
     */
    private val userId: String by lazy {
        intent.getStringExtra("user_id") ?: ""
    }

    // BIU related
    private var biuCount = 0

    /**
     * Raised on each tap below the cap and reset to 0 whenever a biu response arrives.
     */
    private var biuClickCount = 0

    /**
     * One player for the whole carousel; playVideoAt detaches it from its previous parent and
     * inserts it into the current item's container.
     */
    private lateinit var videoView: VideoView<*>
    private lateinit var videoController: StandardVideoController
    private lateinit var errorView: ErrorView

    private lateinit var socialViewModel: SocialViewModel
    private lateinit var userViewModel: UserViewModel

    private val handler = WeakHandler(this)

    /**
     * Holds the activity weakly, so a debounce message still queued after the activity is
     * collected is dropped instead of keeping it alive.
     */
    private class WeakHandler(activity: ProfileAlbumActivity) : Handler() {
        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            // Sends the running total, not the number of taps: starting from 3, two quick taps
            // send 5.
            activity.socialViewModel.biu(activity.userId, activity.biuCount)
        }
    }

    private var isSelfProfile = false

    /**
     * Position last treated as current; lets a non-forced syncSnapPosition skip restarting
     * playback when the snapped item has not changed.
     */
    private var shownPosition = -1

    /**
     * Guarded with isInitialized, so it does nothing before onCreate has created the player.
     */
    fun stopVideo() {
        if (::videoView.isInitialized) {
            videoView.v()
            if (videoView.f()) videoView.c()
        }
    }

    /**
     * Only stops playback when the item's view is not laid out, because findViewByPosition then
     * returns null; it relies on each item view's tag holding its AlbumViewHolder.
     */
    fun playVideoAt(position: Int, thumbnail: Thumbnail) {
        stopVideo()
        val vh = layoutManager.findViewByPosition(position)?.tag as? AlbumAdapter.AlbumViewHolder
        if (vh != null) {
            videoView.setUrl(thumbnail.resourceUrl)
            videoController.j(vh.prepareView, true)
            vh.coverView.visibility = View.GONE
            vh.playIconView.visibility = View.GONE
            // A view can have only one parent, so detaching must come first; index 0 places the
            // player beneath the holder's other children.
            VideoUtils.removeFromParent(videoView)
            vh.container.addView(videoView, 0)
            videoView.start()
        }
    }

    /**
     * Creates both view models and wires their observers.
     */
    override fun getViewModels(): List<BaseViewModel>? {
        val list = mutableListOf<BaseViewModel>()
        userViewModel = createViewModel(UserViewModel::class.java)
        list.add(userViewModel)
        userViewModel.userProfileLiveData().observe(
            this
        ) { info: UserProfile? ->
            val relation = info!!.rl
            // The server value replaces any local count, so each biu response resyncs the running
            // total; a missing relation resets it to 0.
            biuCount = relation?.biuDailyVal ?: 0
        }
        userViewModel.errorLiveData().observe(
            this
        ) { e: ApiException -> ToastUtils.showToast(e.message.toString()) }
        socialViewModel = createViewModel(SocialViewModel::class.java)
        list.add(socialViewModel)
        socialViewModel.biuLiveData().observe(
            this
        ) { _: Msg ->
            userViewModel.loadUserProfile(true, userId)
            biuClickCount = 0
        }
        socialViewModel.errorLiveData().observe(
            this
        ) { e: ApiException -> ToastUtils.showToast(e.message.toString()) }
        return list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProfileAlbumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initialPosition = intent.getIntExtra("position", -1)
        shownPosition = initialPosition
        initialThumbnail = intent.getParcelableExtra("thumbnail")
        thumbnails = intent.getParcelableArrayListExtra("thumbnails")

        if (userId.isBlank()) {
            ToastUtils.showToast("参数缺失")
        } else {
            val currentUserId =
                UserManager.getCurrentUser()?.id
            // A viewer cannot biu their own album, so the biu layout is hidden there; a null
            // current user never equals a non-blank id.
            isSelfProfile = userId == currentUserId
            if (isSelfProfile) {
                binding.biuLayout.visibility = View.GONE
            } else {
                binding.biuLayout.visibility = View.VISIBLE
            }
            userViewModel.loadUserProfile(false, userId)
        }

        videoView = VideoView(this)
        videoView.setEnableAudioFocus(false)
        videoView.setLooping(true)
        videoView.setOnStateChangeListener(object : VideoView.b_2() {
            override fun a(playState: Int) {
                when (playState) {
                    0 -> VideoUtils.removeFromParent(videoView)
                }
            }
        })
        videoController = StandardVideoController(this)
        errorView = ErrorView(this)
        videoController.l(errorView)
        videoController.setEnableOrientation(true)
        videoView.setVideoController(videoController)

        binding.backButton.setOnClickListener { finish() }

        layoutManager = LinearLayoutManager(getLContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.recyclerView.layoutManager = layoutManager
        albumAdapter = AlbumAdapter(getLContext())
        binding.recyclerView.adapter = albumAdapter
        if (!thumbnails.isNullOrEmpty()) albumAdapter?.setData(thumbnails!!)
        // The label is 1-based: position 2 in a list of 5 thumbnails shows "3/5".
        if (initialPosition != -1 && thumbnails != null && thumbnails!!.isNotEmpty()) {
            binding.indexText.visibility = View.VISIBLE
            binding.indexText.text = "${initialPosition + 1}/${thumbnails!!.size}"
            binding.recyclerView.scrollToPosition(initialPosition)
        } else {
            binding.indexText.visibility = View.GONE
        }

        // Hooks the snap target calculation, so the label and playback change as soon as the
        // target is chosen rather than when scrolling ends.
        snapHelper = object : r() {
            override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
                return super.findSnapView(layoutManager)
            }

            override fun findTargetSnapPosition(
                layoutManager: RecyclerView.LayoutManager?, velocityX: Int, velocityY: Int
            ): Int {
                val targetPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
                shownPosition = targetPosition
                binding.indexText.text = "${targetPosition + 1}/${thumbnails?.size ?: 0}"
                val thumbnail = albumAdapter?.getItem(targetPosition)
                if (thumbnail != null && thumbnail.type == "VIDEO") {
                    playVideoAt(targetPosition, thumbnail)
                } else {
                    stopVideo()
                }
                return targetPosition
            }
        }
        snapHelper?.attachToRecyclerView(binding.recyclerView)
        // Drags that settle without passing through findTargetSnapPosition are handled here; the
        // non-forced sync does no work if the snap hook already handled that position.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) syncSnapPosition(false)
            }
        })

        // Waits 500 ms so layout can create the start item's view, which playVideoAt needs; it
        // does nothing if the activity is no longer resumed by then.
        Handler().postDelayed({
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@postDelayed
            val thumb = initialThumbnail
            if (thumb != null && thumb.type == "VIDEO") {
                playVideoAt(initialPosition, thumb)
            }
        }, 500)

        // R.anim.shake
        val shakeAnimation = AnimationUtils.loadAnimation(getLContext(), 2130772035)
        shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            // After one shake the +N label stays for another 500 ms and is then hidden.
            override fun onAnimationEnd(animation: Animation?) {
                binding.biuCountText.postDelayed({
                    binding.biuCountText.clearAnimation()
                    binding.biuCountText.visibility = View.GONE
                }, 500)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        Glide.with(getLContext()).asGif().load(GIF_DURATION_ID).into(binding.biuGifView)
        binding.biuButton.setOnClickListener {
            binding.biuGifView.visibility = View.VISIBLE
            binding.biuEffectView.play()
            // At 19 a tap raises the count to 20 and schedules a send; at 20 the tap only hides
            // the label and shows the toast.
            if (biuCount < EXTRA_MAX_BIU) {
                biuCount++
                biuClickCount++
                binding.biuCountText.startAnimation(shakeAnimation)
                binding.biuCountText.visibility = View.VISIBLE
                binding.biuCountText.text = "+$biuCount"
                // Restarting the 800 ms delay on every tap merges a burst of taps into one request
                // that carries the final total.
                if (handler.hasMessages(MSG_BIU_DEBOUNCE)) handler.removeMessages(MSG_BIU_DEBOUNCE)
                handler.sendEmptyMessageDelayed(
                    MSG_BIU_DEBOUNCE,
                    800
                )
            } else {
                // Also pulls a server value above the cap back down to the cap.
                biuCount = EXTRA_MAX_BIU
                binding.biuCountText.clearAnimation()
                binding.biuCountText.visibility = View.GONE
                ToastUtils.showToast("今天对TA的biu已经用完啦\uD83D\uDC36")
            }
            // Reloads the GIF on every tap, whether or not the cap was reached; it loops once, and
            // GifAnimationCallback hides the view when its a callback fires.
            Glide.with(getLContext()).asGif().load(GIF_DURATION_ID).listener(object : RequestListener<com.bumptech.glide.load.resource.gif.GifDrawable> {
                    override fun onResourceReady(
                        resource: com.bumptech.glide.load.resource.gif.GifDrawable?,
                        model: Any?,
                        target: Target<com.bumptech.glide.load.resource.gif.GifDrawable>?,
                        dataSource: com.bumptech.glide.load.DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        resource?.setLoopCount(1)
                        resource?.registerAnimationCallback(GifAnimationCallback(this@ProfileAlbumActivity))
                        // Returning false lets Glide still put the resource into biuGifView.
                        return false
                    }
                    override fun onLoadFailed(
                        e: com.bumptech.glide.load.engine.GlideException?,
                        model: Any?,
                        target: Target<com.bumptech.glide.load.resource.gif.GifDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                }).into(binding.biuGifView)
        }
    }

    /**
     * force skips the same-position check, so onResume restarts playback that onPause stopped; it
     * returns early when no child is snapped, for example with an empty list.
     */
    private fun syncSnapPosition(force: Boolean) {
        val snapView = snapHelper?.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(snapView)
        if (!force && position == shownPosition) return
        shownPosition = position
        binding.indexText.text = "${position + 1}/${thumbnails!!.size}"
        val thumbnail = albumAdapter?.getItem(position)
        if (thumbnail != null && thumbnail.type == "VIDEO") playVideoAt(position, thumbnail) else stopVideo()
    }

    override fun onResume() {
        super.onResume()
        syncSnapPosition(true)
    }

    override fun onPause() {
        super.onPause()
        // Stopping here pairs with the forced sync in onResume, which resumes the current item.
        stopVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVideo()
    }
}
