/*
 * Runs a timed splash screen that can show one boot-screen banner before moving on. onCreate
 * measures how much taller than 667dp the screen is, requests banners and starts a five-second
 * countdown. The banner observer set up in getViewModel uses that extra height to choose one of
 * three image layouts. The countdown ending, a tap on the skip text or a tap on the banner all
 * lead to navigateAfterAd, which chooses the next screen from the stored login and closes this
 * one.
 */
package com.fenlatro.simul.view.ad

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.arch.mvvm.ApiException
import app.storage.SimulDataPrefs
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.NavigationRouter
import app.util.ToastUtils
import app.util.buildImageUrl
import app.viewmodel.BannerViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.BannerItem
import com.fenlatro.simul.view.main.MainActivity
import com.fenlatro.simul.view.signin.SelectTagActivity
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import com.squareup.picasso.Picasso

class AdActivity : BaseActivity() {
    lateinit var bannerViewModel: BannerViewModel
    /**
     * Holds the screen height minus 667dp, in pixels, and is set in onCreate before banners are
     * requested; it is negative on shorter screens.
     */
    var extraHeight = 0

    val countDownTimer = SkipCountDownTimer()

    /**
     * The timer runs 5000 ms with a tick every 1000 ms, and it is inner so that onFinish can reach
     * navigateAfterAd.
     */
    inner class SkipCountDownTimer : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            navigateAfterAd()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the remainder, so 4999 ms left shows 4s and 999 ms shows 0s.
            findViewById<TextView>(R.id.count_down_text).text =
                "${millisUntilFinished / 1000}s 跳过"
        }
    }

    override fun getViewModel(): EventViewModel {
        bannerViewModel = obtainViewModel(BannerViewModel::class.java)
        bannerViewModel.bannerListData.observe(this, Observer<List<BannerItem>> {
            // An empty list shows no banner and leaves the countdown running. Only the first
            // banner is used.
            val adResult = it.firstOrNull() ?: return@Observer
            val banner = adResult.banner
            if (banner != null) {
                // At density 3, a 1920px screen gives extraHeight 1920-2001 = -81, which is under
                // 84dp (252px), so the full-screen image is shown alone; a 2400px screen gives
                // 399, between 252 and 459 (153dp), so the middle branch runs.
                if (extraHeight < DimenUtils.dpToPx(84)) {
                    findViewById<ImageView>(R.id.ad_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.full_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.logo_without_slogan_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.logo_with_slogan_image).visibility = View.GONE

                    // The display size string, such as 1080x1920, is passed as both size
                    // arguments.
                    val size = "${DimenUtils.getDisplayWidth()}x${DimenUtils.getDisplayHeight()}"
                    Picasso.get()
                        .load(buildImageUrl(banner.adUrl!!, size, size))
                        .into(findViewById<ImageView>(R.id.full_image))

                } else if (extraHeight > DimenUtils.dpToPx(84) && extraHeight < DimenUtils.dpToPx(153)) {
                    findViewById<ImageView>(R.id.ad_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.full_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.logo_without_slogan_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.logo_with_slogan_image).visibility = View.GONE

                    // A fixed 375x667dp box converted to pixels, about 1125x2001 at density 3.
                    val size = "${DensityUtils.dp2px(getContext(), 375f)}x${DensityUtils.dp2px(getContext(), 667f)}"
                    Picasso.get()
                        .load(buildImageUrl(banner.adUrl!!, size, size))
                        .into(findViewById<ImageView>(R.id.ad_image))
                } else {
                    // Taller screens show the banner with the logo that carries the slogan.
                    findViewById<ImageView>(R.id.ad_image).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.full_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.logo_without_slogan_image).visibility = View.GONE
                    findViewById<ImageView>(R.id.logo_with_slogan_image).visibility = View.VISIBLE

                    val size = "${DensityUtils.dp2px(getContext(), 375f)}x${DensityUtils.dp2px(getContext(), 667f)}"
                    Picasso.get()
                        .load(buildImageUrl(banner.adUrl!!, size, size))
                        .into(findViewById<ImageView>(R.id.ad_image))
                }

                findViewById<ImageView>(R.id.ad_image).setOnClickListener {
                    // Cancelling first stops onFinish from navigating a second time, and the
                    // banner target is started after the next screen, so it is launched last.
                    countDownTimer.cancel()
                    navigateAfterAd()
                    NavigationRouter.navigate(this, adResult.navigation)
                    finish()
                }
                findViewById<ImageView>(R.id.full_image).setOnClickListener {
                    countDownTimer.cancel()
                    navigateAfterAd()
                    NavigationRouter.navigate(this, adResult.navigation)
                    finish()
                }
            }
        })
        bannerViewModel.errorData.observe(this, AdErrorObserver)
        return bannerViewModel
    }

    override fun onDestroy() {
        // Cancelling here keeps onFinish from starting a screen after this one is destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        val width = DimenUtils.getScreenWidth(this)
        val height = DimenUtils.getScreenHeight(this)

        Logger.d("$width x $height")

        extraHeight = height - DimenUtils.dpToPx(667)

        Logger.d("$extraHeight")

        // Banners arrive later through the observer and may arrive after the countdown has already
        // moved on.
        bannerViewModel.loadBanners(true, "BOOTSCREEN")

        countDownTimer.start()

        findViewById<TextView>(R.id.count_down_text).setOnClickListener {
            // Cancelling before navigating stops the timer's onFinish from starting a second
            // screen.
            countDownTimer.cancel()
            navigateAfterAd()
        }
    }

    fun navigateAfterAd() {
        // A valid login whose user has type 0 and null or empty tags goes to SelectTagActivity;
        // every other case opens MainActivity.
        if (SimulDataPrefs.isValidLogin(LoginAccountPrefs.getUser()?.id)) {
            if (LoginAccountPrefs.getUser()?.type == 0 && TextUtils.isEmpty(LoginAccountPrefs.getUser()?.tags)) {
                startActivity(Intent(getContext(), SelectTagActivity::class.java))
            } else {
                startActivity(Intent(getContext(), MainActivity::class.java))
            }
        } else {
            startActivity(Intent(getContext(), MainActivity::class.java))
        }
        // Finishing removes the splash, so going back does not return to it.
        finish()
    }

    private object AdErrorObserver : Observer<ApiException> {
        override fun onChanged(error: ApiException) {
            ToastUtils.showToast(error.message.toString())
        }
    }
}
