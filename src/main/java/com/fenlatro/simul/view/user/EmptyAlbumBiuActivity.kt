/*
 * Runs a screen where each tap on biuButton plays effects, raises the day's biu count up to 20 and
 * the shown biued total, and hands the count to socialViewModel.biu once taps pause. onCreate
 * reads user_id and asks userViewModel for the profile, and applyProfile seeds both counters from
 * it. onBiuClick updates the counters and views, then queues message 10. BiuHandler sends the
 * current daily count when that message fires. The view models and their result and error streams
 * are set up in getViewModelList, which has to run before onCreate touches userViewModel.
 */
package com.fenlatro.simul.view.user

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Msg
import com.fenlatro.simul.model.UserProfile
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel as BaseViewModel
import com.fenlatro.simul.databinding.EmptyAlbumBiuBinding
import app.util.ScreenUtils
import app.util.ToastUtils
import app.viewmodel.SocialViewModel
import app.viewmodel.UserViewModel
import androidx.vectordrawable.graphics.drawable.Animatable2Compat.AnimationCallback
import java.lang.ref.WeakReference

class EmptyAlbumBiuActivity : BaseActivity() {

    private lateinit var binding: EmptyAlbumBiuBinding
    private lateinit var userViewModel: UserViewModel
    private lateinit var socialViewModel: SocialViewModel

    /**
     * Biu given today, taken from the profile and held at 20 by onBiuClick; BiuHandler sends this
     * running value, not the per-tap increment.
     */
    private var dailyBiuCount = 0
    /**
     * Counts taps since the last biu response; resetSessionBiuCount sets it back to 0.
     */
    private var sessionBiuCount = 0
    /**
     * Total shown in biuedCountText, seeded from the profile and raised by one per accepted tap.
     */
    private var biuedTotal = 0
    private fun getLContext() = this

    private val handler = BiuHandler(this)

    /**
     * Read once on first use; a missing extra becomes an empty string, and onCreate then shows a
     * toast and loads no profile.
     */
    private val userId: String by lazy {
        intent.getStringExtra("user_id") ?: ""
    }

    /**
     * Assigns both lateinit view models and wires their data and error streams; userViewModel must
     * be set here before onCreate calls loadUserProfile.
     */
    override fun getViewModelList(): List<BaseViewModel> {
        val models = mutableListOf<BaseViewModel>()

        userViewModel = obtainViewModel(UserViewModel::class.java)
        models.add(userViewModel)
        userViewModel.getUserProfileData().observe(this) { applyProfile(it) }
        userViewModel.getErrorData().observe(this) { showUserError(it) }

        socialViewModel = obtainViewModel(SocialViewModel::class.java)
        models.add(socialViewModel)
        socialViewModel.getBiuData().observe(this) { resetSessionBiuCount(it) }
        socialViewModel.getErrorData().observe(this) { showSocialError(it) }
        return models
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = EmptyAlbumBiuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (userId.isBlank()) {
            ToastUtils.showToast("\u53c2\u6570\u7f3a\u5931")
        } else {
            userViewModel.loadUserProfile(true, userId)
        }

        // Bottom padding is a quarter of the screen height, so a 2400 px tall screen gives 600 px.
        binding.contentLayout.setPadding(0, 0, 0, ScreenUtils.getScreenHeight() / 4)

        val shakeAnimation = AnimationUtils.loadAnimation(getLContext(), R.anim.shake)
        shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // After the shake finishes, the +N label stays for 500 ms more and is then hidden.
                binding.plusCountText.postDelayed(
                    {
                        binding.plusCountText.clearAnimation()
                        binding.plusCountText.visibility = View.GONE
                    },
                    500
                )
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        Glide.with(getLContext())
            .asGif()
            .load(R.drawable.biu)
            .into(binding.biuGifImage)

        binding.biuButton.setOnClickListener { onBiuClick(shakeAnimation, it) }
        binding.closeButton.setOnClickListener { onCloseClick(it) }
    }

    /**
     * The empty body means the back key does nothing, so closeButton is the way out of this
     * screen.
     */
    override fun onBackPressed() {
    }

    private fun onBiuClick(shakeAnimation: Animation, view: View) {
        binding.biuGifImage.visibility = View.VISIBLE
        binding.effectView.play()
        // At most 20 biu per day
        if (dailyBiuCount < 20) {
            dailyBiuCount += 1
            sessionBiuCount += 1
            binding.plusCountText.startAnimation(shakeAnimation)
            binding.plusCountText.visibility = View.VISIBLE
            // Shows the new daily total, so the fifth tap of a day that began at 0 reads +5.
            binding.plusCountText.text = "+$dailyBiuCount"
            biuedTotal += 1
            binding.biuedCountText.text = biuedTotal.toString()

            // Send the count only once clicking has paused
            if (handler.hasMessages(10)) {
                handler.removeMessages(10)
            }
            // Any pending message 10 is removed just above before this one is queued. A burst of
            // taps 300 ms apart therefore gives one biu call 800 ms after the last tap, carrying
            // the latest dailyBiuCount.
            handler.sendEmptyMessageDelayed(10, 800L)
        } else {
            // Pins the count at 20, which also brings a profile value above 20 back to the limit;
            // no message is queued in this branch.
            dailyBiuCount = 20

            binding.plusCountText.clearAnimation()
            binding.plusCountText.visibility = View.GONE

            ToastUtils.showToast("今天对TA的biu已经用完啦\uD83D\uDC36")
        }
        // Reloads the GIF on every tap with a single loop and hides biuGifImage when that loop
        // ends, pairing with the VISIBLE set at the top of this method.
        Glide.with(getLContext())
            .asGif()
            .load(R.drawable.biu)
            .listener(object : RequestListener<GifDrawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    drawable: GifDrawable?,
                    model: Any?,
                    target: Target<GifDrawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    drawable?.setLoopCount(1)
                    drawable?.registerAnimationCallback(object :
                        AnimationCallback() {
                        override fun onAnimationEnd(drawable: Drawable?) {
                            binding.biuGifImage.visibility = View.INVISIBLE
                        }

                        override fun onAnimationStart(drawable: Drawable?) {
                        }
                    })
                    // Returning false lets Glide go on and place the drawable into biuGifImage.
                    return false
                }
            })
            .into(binding.biuGifImage)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCloseClick(view: View) {
        // Reports RESULT_OK to the caller. The transition is set right after finish so it replaces
        // the default exit animation.
        setResult(Activity.RESULT_OK)
        finish()
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out)
    }

    /**
     * Runs for each value on the biu data stream; the message itself is not read.
     */
    private fun resetSessionBiuCount(msg: Msg) {
        sessionBiuCount = 0
    }

    private fun applyProfile(profile: UserProfile) {
        // Missing profile parts fall back to 0 for both counters.
        dailyBiuCount = profile.rl?.biuDailyVal ?: 0
        biuedTotal = profile.user?.biuedVal ?: 0
        binding.biuedCountText.text = biuedTotal.toString()
    }

    private fun showUserError(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }

    private fun showSocialError(error: ApiException) {
        ToastUtils.showToast(error.message.toString())
    }

    // Sends the day's biu count for the user when its message fires
    class BiuHandler(activity: EmptyAlbumBiuActivity) : Handler() {

        /**
         * The handler is nested rather than inner and keeps only this weak reference, so a queued
         * delayed message does not hold the activity. If the activity is gone, handleMessage
         * returns without sending.
         */
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val activity = activityRef.get() ?: return
            val socialViewModel = activity.socialViewModel
            // Every message that reaches this handler sends a biu; msg.what is not checked.
            socialViewModel.biu(activity.userId, activity.dailyBiuCount)
        }
    }
}
