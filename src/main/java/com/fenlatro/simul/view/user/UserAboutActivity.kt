/*
 * Shows a user's profile page and lets a visitor send "biu" taps to that user. Two view models
 * feed the screen: profile data from the user view model drives updateProfileUi, which in turn
 * requests album media when the user has any, while the social view model sends the batched biu
 * count and, on success, triggers a profile reload. Each tap on the biu button raises a local
 * counter capped at 20 and restarts an 800 ms delayed message, so only the last tap in a burst
 * reaches socialViewModel.biu through BiuHandler. Whether the page belongs to the logged-in user
 * decides which cover, edit and biu controls appear.
 */
package com.fenlatro.simul.view.user

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import com.fenlatro.simul.model.User
import com.fenlatro.simul.view.main.profile.ProfileModifyActivity
import com.fenlatro.simul.view.main.profile.SetCoverActivity

import app.storage.UserManager
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.UserAboutBinding
import app.util.ImageUrlUtils
import app.util.ToastUtils
import app.util.ScreenUtils
import app.util.ScreenAdapter
import app.viewmodel.SocialViewModel
import app.viewmodel.UserViewModel
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

class UserAboutActivity : BaseActivity() {

    /**
     * Public so CoverAnimationCallback can hide the gif view; assigned in onCreate, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: UserAboutBinding

    /**
     * Running daily biu total for this user: seeded from the profile's biuDailyVal on each profile
     * emission, raised by one per tap up to 20, and sent whole, not as a delta, to
     * socialViewModel.biu.
     */
    private var biuCount = 0
    private var totalBiuClicks = 0     // 自上次发送后的 biu 点击次数
    /**
     * True when the viewed id equals the logged-in user's id; set in onCreate and read by most
     * branches of updateProfileUi.
     */
    private var isSelfProfile = false
    /**
     * Latest user from profile data; null until the first profile emission.
     */
    private var user: User? = null

    private lateinit var userViewModel: UserViewModel
    private lateinit var socialViewModel: SocialViewModel

    /**
     * Lazy, so the intent is read on first use; a missing extra becomes an empty string, which
     * onCreate and onRestart treat as no user and skip loading.
     */
    private val userId by lazy { intent.getStringExtra("user_id") ?: "" }
    /**
     * From the is_show_profile extra, default true; when false on another user's page, the edit
     * button is hidden and the count text gets extra padding instead.
     */
    private var isShowProfile = true
    private val lContext get() = this

    /**
     * Handler() with no looper argument binds to the looper of the thread that builds it, here the
     * main thread, since the field is set during activity construction.
     */
    private class BiuHandler(userAboutActivity: UserAboutActivity) : Handler() {
        /**
         * The weak reference lets the activity be collected while a delayed message is still
         * queued; handleMessage then returns without sending anything.
         */
        private val activityRef = WeakReference<UserAboutActivity>(userAboutActivity)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get()
            activity ?: return
            // biuCount is read at delivery time, so a burst of taps produces one request carrying
            // the final count.
            activity.socialViewModel.biu(activity.userId, activity.biuCount)
        }
    }

    /**
     * Only message code 10 is ever posted to it, from the biu button listener.
     */
    private val handler: Handler = BiuHandler(this)

    /**
     * Creates both view models and registers their observers with this activity as lifecycle
     * owner; userViewModel must be assigned here before onCreate calls loadUserProfile, since it
     * is lateinit.
     */
    override fun getViewModelList() = mutableListOf<BaseViewModel>().apply {
        // 用户资料
        userViewModel = obtainViewModel(UserViewModel::class.java).also {
            add(it)
            it.profileData.observe(this@UserAboutActivity) { profile ->
                biuCount = profile.rl?.biuDailyVal ?: 0
                user = profile.user
                updateProfileUi()
            }

            // 相册
            it.mediaData.observe(this@UserAboutActivity) {
                if (it.isNullOrEmpty()) {
                    binding.albumList.visibility = View.GONE
                } else {
                    binding.albumList.visibility = View.VISIBLE

                    // This observer fires again after each profile reload; adding the divider only
                    // when none exists keeps the spacing from stacking.
                    if (binding.albumList.itemDecorationCount == 0) {
                        DividerItemDecoration(lContext, DividerItemDecoration.HORIZONTAL).apply {
                            setDrawable(ContextCompat.getDrawable(lContext, R.drawable.common_dp_10)!!)
                            binding.albumList.addItemDecoration(this)
                        }
                    }

                    // Layout manager and adapter are replaced on every emission, so the list shows
                    // the newest media list.
                    binding.albumList.layoutManager = LinearLayoutManager(lContext, LinearLayoutManager.HORIZONTAL, false)

                    binding.albumList.adapter = MediaAdapter(lContext, it,
                        object : MediaAdapter.OnMediaClickListener {
                            override fun onMediaClick(position: Int, media: Media) {
                                // Passes the tapped index and item plus the whole list, cast to
                                // ArrayList for putParcelableArrayListExtra.
                                startActivity(Intent(this@UserAboutActivity, UserAlbumActivity::class.java)
                                    .putExtra("user_id", userId)
                                    .putExtra("position", position)
                                    .putExtra("thumbnail", media)
                                    .putParcelableArrayListExtra("thumbnails", it as ArrayList<out Parcelable>))
                            }
                        })
                }
            }

            // 错误提示
            it.mediaErrorData.observe(this@UserAboutActivity) {
                ToastUtils.showToast(it.message.toString())
            }
        }

        // 社交
        socialViewModel = obtainViewModel(SocialViewModel::class.java).also {
            add(it)

            // biu 结果
            it.sentData.observe(this@UserAboutActivity) {
                // A successful send reloads the profile, which re-seeds biuCount and refreshes the
                // shown counts.
                userViewModel.loadUserProfile(true, userId)
                totalBiuClicks = 0
            }

            // 社交错误
            it.socialErrorData.observe(this@UserAboutActivity) {
                ToastUtils.showToast(it.message.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = UserAboutBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        // 清除系统 UI 标志
        window.decorView.systemUiVisibility = 0

        isShowProfile = intent.getBooleanExtra("is_show_profile", true)
        // With a blank id there is only a toast and no load, so no observer fires and the layout
        // stays as inflated.
        if (userId.isBlank()) {
            ToastUtils.showToast("参数缺失")
        } else {
            // A null current user makes this false, so the page is treated as someone else's.
            isSelfProfile = userId == UserManager.currentUser()?.id

            // 加载用户资料
            userViewModel.loadUserProfile(false, userId)
        }
    }

    /**
     * Reloads the profile whenever the activity comes back from being stopped, such as after the
     * edit or cover screens it starts.
     */
    override fun onRestart() {
        super.onRestart()
        if (userId.isNotBlank()) {
            userViewModel.loadUserProfile(false, userId)
        }
    }

    /**
     * Rebuilds every profile widget from user on each profile emission; setOnClickListener
     * replaces any earlier listener, so repeated runs do not stack handlers.
     */
    private fun updateProfileUi() {
        // 封面或相册图
        val albumSize = user?.albumSize ?: 0
        // With album items, media is requested and the mediaData observer shows the list; with
        // none, the list is hidden here directly.
        if (albumSize > 0) {
            userViewModel.loadMedia(userId)

            // Own page with an album: cover prompts are hidden, and the biu entry either shows the
            // received count linking to BiuUsersActivity or prompts a profile edit.
            if (isSelfProfile) {
                binding.coverUploadHint.visibility = View.GONE
                binding.coverEntry.visibility = View.GONE
                binding.biuUsersEntry.visibility = View.VISIBLE

                if ((user?.biuedVal ?: 0) > 0) {
                    binding.biuedDescText.text = "你被连击 ${user?.biuedVal}次"
                    binding.biuedCountText.text = "${user?.biuedVal}"

                    // Start and end drawables only; 0 means no drawable for the top and bottom.
                    binding.biuedCountText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.cover_blackwhite_ico,
                        0,
                        R.drawable.common_arrow, 0)
                    binding.coverActionText.visibility = View.GONE

                    binding.biuUsersEntry.setOnClickListener {
                        startActivity(Intent(this, BiuUsersActivity::class.java).putExtra("user_id", userId))
                    }
                } else {
                    binding.biuedDescText.text = "上传封面能吸引更多注意力哦～"

                    binding.biuedCountText.text = "暂无人偷袭，不如好好介绍自己"
                    binding.biuedCountText.setTextColor(ContextCompat.getColor(lContext, R.color.cover_hint_color_dark))
                    binding.biuedCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)

                    binding.coverActionText.visibility = View.VISIBLE
                    binding.coverActionText.text = "去设置"
                    binding.coverActionText.setOnClickListener {
                        startActivity(Intent(lContext, ProfileModifyActivity::class.java))
                    }
                }
            } else {
                binding.coverEntry.visibility = View.GONE
                binding.coverUploadHint.visibility = View.GONE
                binding.biuUsersEntry.visibility = View.GONE
            }
        } else {
            // 隐藏相册列表
            binding.albumList.visibility = View.GONE

            // Own page without an album: the cover entry opens SetCoverActivity, and the action
            // text also leads there whether or not anyone has sent a biu.
            if (isSelfProfile) {
                binding.coverUploadHint.visibility = View.GONE
                binding.coverEntry.visibility = View.VISIBLE
                binding.coverEntry.setOnClickListener {
                    startActivity(Intent(lContext, SetCoverActivity::class.java))
                }

                binding.biuUsersEntry.visibility = View.VISIBLE
                if ((user?.biuedVal ?: 0) > 0) {
                    binding.biuedDescText.text = "上传封面，看看是谁biu了你～"

                    binding.biuedCountText.text = "你被连击 ${user?.biuedVal}次"

                    binding.coverActionText.visibility = View.VISIBLE
                    binding.coverActionText.text = "上传封面即可查看"

                    binding.coverActionText.setOnClickListener {
                        startActivity(Intent(lContext, SetCoverActivity::class.java))
                    }
                } else {
                    binding.biuedDescText.text = "上传封面能吸引更多注意力哦～"
                    binding.biuedCountText.text = "上传封面能吸引更多注意力哦～"
                    binding.biuedCountText.setTextColor(ContextCompat.getColor(lContext, R.color.cover_hint_color_dark))
                    binding.biuedCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)

                    binding.coverActionText.visibility = View.VISIBLE
                    binding.coverActionText.text = "去上传"
                    binding.coverActionText.setOnClickListener {
                        startActivity(Intent(lContext, SetCoverActivity::class.java))
                    }
                }
            } else {
                // Another user's page without an album shows the upload hint instead of the cover
                // entry.
                binding.coverEntry.visibility = View.GONE
                binding.coverUploadHint.visibility = View.VISIBLE

                binding.biuUsersEntry.visibility = View.GONE
            }
        }

        // 如果是自己的资料
        if (isSelfProfile) {
            // Own page: no biu button or count, and the edit button opens ProfileModifyActivity.
            binding.biuLayout.visibility = View.GONE
            binding.biuCountText.visibility = View.GONE

            // 编辑资料按钮
            binding.editButton.visibility = View.VISIBLE
            binding.editButton.text = "编辑资料"
            binding.editButton.setOnClickListener {
                startActivity(Intent(this, ProfileModifyActivity::class.java))
            }
        } else {
            binding.biuLayout.visibility = View.VISIBLE
            binding.biuCountText.visibility = View.VISIBLE
            binding.biuCountText.text = "${user?.biuedVal}"
            binding.biuCountText.setOnClickListener {
                // A null biuedVal counts as 0, giving the no-biu toast.
                if ((user?.biuedVal ?: 0) > 0) {
                    ToastUtils.showToast("TA一共被biu了${user?.biuedVal}次")
                } else {
                    ToastUtils.showToast("暂无人偷袭～")
                }
            }

            if (isShowProfile) {
                binding.editButton.visibility = View.VISIBLE
                binding.editButton.text = "|    前往主页"
                binding.editButton.setOnClickListener {
                    UserProfileActivity.start(this, user?.id)
                }
            } else {
                // Adds 25 dp of right padding to the count text when the edit button is hidden.
                binding.biuCountText.setPadding(0, 0, ScreenAdapter.dpToPx(25), 0)
                binding.editButton.visibility = View.GONE
            }
        }

        // 头像
        val avatarSize = "${ScreenUtils.dpToPx(90)}x${ScreenUtils.dpToPx(90)}"
        // avatarSize is a "WxH" string built from the 90 dp pixel size and passed as both size
        // arguments to ImageUrlUtils.format.
        Picasso.get().load(
            ImageUrlUtils.format(
                user?.avatarUrl()!!,
                avatarSize,
                avatarSize
            )
        ).placeholder(R.drawable.msg_default_avatar).into(binding.avatar)

        // 昵称
        binding.nicknameText.text = user?.nickname

        // 个性签名
        if (user?.sign.isNullOrBlank()) {
            binding.signText.visibility = View.GONE
        } else {
            binding.signText.visibility = View.VISIBLE
            binding.signText.text = "“${user?.sign}”"
        }

        // 星座 · 城市
        val sb = StringBuilder("")
        // Joins constellation and city with " · " only when both are present: "A" and "B" give "A
        // · B", and only "B" gives "B".
        if (user?.constellation?.isNotBlank() == true) {
            sb.append("${user?.constellation}")
        }
        if (user?.city?.isNotBlank() == true) {
            if (sb.isNotEmpty()) {
                sb.append(" · ")
            }
            sb.append("${user?.city}")
        }
        if (sb.isBlank()) {
            binding.ageAndCityText.visibility = View.GONE
        } else {
            binding.ageAndCityText.visibility = View.VISIBLE
            binding.ageAndCityText.text = "$sb"
        }

        // 行业
        if (user?.profession.isNullOrBlank()) {
            binding.professionText.visibility = View.GONE
        } else {
            binding.professionText.visibility = View.VISIBLE
            binding.professionText.text = user?.profession
        }
        // 没有任何资料时显示占位文案
        if (binding.professionText.visibility != View.VISIBLE && binding.ageAndCityText.visibility != View.VISIBLE && binding.signText.visibility != View.VISIBLE) {
            // Runs after the profession, location and sign checks, so it sees their final
            // visibility; professionText is reused as the placeholder with its compound drawables
            // cleared.
            binding.professionText.visibility = View.VISIBLE
            binding.professionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            if (isSelfProfile) {
                binding.professionText.text = "您真是一位神秘人…"
            } else {
                binding.professionText.text = "TA是一位神秘人…"
            }
        }

        // 个人简介
        if (user?.signature.isNullOrBlank()) {
            binding.signatureText.visibility = View.GONE
            if (isSelfProfile) {
                binding.introEmptyContainer.visibility = View.VISIBLE
                binding.introEmptyText.text = "一段超酷的个人介绍，\n可助你早日获得快乐。"
                binding.addIntroButton.visibility = View.VISIBLE
                binding.addIntroButton.setOnClickListener {
                    startActivity(Intent(this, ProfileModifyActivity::class.java))
                }
            } else {
                binding.introEmptyContainer.visibility = View.VISIBLE
                binding.introEmptyText.text = "TA来无影！\nTA去无踪！\n既然被你发现，\n那还不快 biu 一下！"
                binding.addIntroButton.visibility = View.GONE
            }
        } else {
            binding.introEmptyContainer.visibility = View.GONE
            binding.signatureText.visibility = View.VISIBLE
            binding.signatureText.text = "${user?.signature}"
            // Scrolling movement lets a long signature scroll inside the TextView.
            binding.signatureText.movementMethod = ScrollingMovementMethod.getInstance()
        }

        // 返回
        binding.backButton.setOnClickListener {
            finish()
        }

        // +1 文案动画
        val shakeAnimation = AnimationUtils.loadAnimation(lContext, R.anim.shake)
        // After the shake ends, the +N text stays for 500 ms, then its animation is cleared and it
        // is hidden; each tap restarts this same Animation object.
        shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                binding.biuPlusText.postDelayed({
                    binding.biuPlusText.clearAnimation()
                    binding.biuPlusText.visibility = View.GONE
                }, 500)
            }
        })

        // 加载 Gif
        Glide.with(lContext).asGif().load(R.drawable.gif_sun).into(binding.gifView)

        // biu
        binding.biuButton.setOnClickListener {
            // Gif 动画
            binding.gifView.visibility = View.VISIBLE
            // The effect starts on every tap, including taps after the cap.
            binding.biuEffect.start()

            // Cap of 20 a day: from a seeded 18, taps show +19 and +20, and a third tap takes the
            // else branch with a toast.
            if (biuCount < 20) {
                biuCount++
                totalBiuClicks++
                binding.biuPlusText.startAnimation(shakeAnimation)
                binding.biuPlusText.visibility = View.VISIBLE
                binding.biuPlusText.text = "+$biuCount"
                // Removing and reposting gives a debounce: taps at 0 and 500 ms produce one
                // message at 1300 ms, which sends biu with the count of 20 from the example above.
                if (handler.hasMessages(10)) {
                    handler.removeMessages(10)
                }
                handler.sendEmptyMessageDelayed(10, 800)
            } else {
                // Clamps the counter if the profile seeded a value above 20.
                biuCount = 20

                binding.biuPlusText.clearAnimation()
                binding.biuPlusText.visibility = View.GONE
                ToastUtils.showToast("今天对TA的biu已经用完啦🐶")
            }

            // Reloads the gif on each tap with a listener; returning false in both callbacks lets
            // Glide still deliver the resource or failure to the target.
            Glide.with(lContext).asGif().load(R.drawable.gif_sun).listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // One loop, then CoverAnimationCallback hides gifView when playback ends; the
                    // first load earlier in this method sets neither, so that one keeps Glide's
                    // default looping.
                    resource?.setLoopCount(1)
                    resource?.registerAnimationCallback(CoverAnimationCallback(this@UserAboutActivity))
                    return false
                }
            }).into(binding.gifView)
        }
    }
}
