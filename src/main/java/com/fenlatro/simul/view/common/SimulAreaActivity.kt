/*
 * Shows a ranking area for an artist, venue or brand profile: a collapsing header with the area's
 * title, gravity totals and introduction, a panel where the logged-in user can support the
 * profile, and two tabbed pages of contributor lists. Data comes from the launch extras, or, when
 * a user id and type are supplied, from a profile request whose result starts a gravity request on
 * the contribute view model. Each gravity result redraws the header through updateHeader, which
 * looks for the logged-in user among the contributors and, if they are absent, requests their own
 * support figures for the support observer. The fields previousContributeUser and inContributors
 * carry state from updateHeader into that observer, which runs only after updateHeader has called
 * loadSupport.
 */
package com.fenlatro.simul.view.common

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.core.viewmodel.EventViewModel
import app.share.dialog.ContributeDialogFragment
import app.share.dialog.ContributeUserDialog
import app.share.dialog.ContributeUsersFragment
import app.checkin.list.CategoryPagerAdapter
import app.util.DensityUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.ContributeViewModel
import app.viewmodel.VenueViewModel
import app.widget.AppBarStateChangeListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.ArtistProfile
import com.fenlatro.simul.model.BrandProfile
import com.fenlatro.simul.model.ContributeUser
import com.fenlatro.simul.model.GravityInfo
import com.fenlatro.simul.model.SupportInfo
import com.fenlatro.simul.model.VenueProfile
import com.squareup.picasso.Picasso
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import kotlinx.android.synthetic.main.activity_simul_area.*

class SimulAreaActivity : BaseActivity() {

    companion object Launcher {
        /**
         * Builds and starts the launch intent; every profile is optional and is stored even when
         * null, so onCreate reads back null for any profile not given.
         */
        fun start(
            activity: Activity?,
            showDialog: Boolean,
            gravityInfo: GravityInfo,
            artistProfile: ArtistProfile? = null,
            venueProfile: VenueProfile? = null,
            brandProfile: BrandProfile? = null
        ) {
            val intent = Intent(activity, SimulAreaActivity::class.java)
            // These extra keys must match the ones read in onCreate; renaming one side alone
            // silently yields defaults or nulls.
            intent.putExtra("show_dialog", showDialog)
            intent.putExtra("gravity_info", gravityInfo)
            intent.putExtra("artist_profile", artistProfile)
            intent.putExtra("venue_profile", venueProfile)
            intent.putExtra("brand_profile", brandProfile)
            // With a null activity the intent is built but nothing is started.
            activity?.startActivity(intent)
        }
    }

    // All of these are filled from the intent in onCreate, and the profile and gravity fields are
    // overwritten later by view model results.
    private var showDialog: Boolean = false
    private var gravityInfo: GravityInfo? = null
    private var artistProfile: ArtistProfile? = null
    private var venueProfile: VenueProfile? = null
    private var brandProfile: BrandProfile? = null
    // Holds the profile owner's id; onCreate may read it from the intent, and updateHeader always
    // overwrites it from whichever profile is set.
    private var userId: String? = null
    private var userType: Int = 0
    private lateinit var growViewModel: ContributeViewModel
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel
    // Set while scanning the contributor list to the entry just before the current one; after a
    // full scan without a match it holds the last listed entry, which the support observer then
    // compares against.
    private var previousContributeUser: ContributeUser? = null
    // Becomes true once the logged-in user is found in the contributor list and is never set back
    // to false within this activity.
    private var inContributors = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.fenlatro.simul.R.layout.activity_simul_area)
        // Zero clears all system UI visibility flags, returning status and navigation bars to
        // their default appearance.
        window.decorView.systemUiVisibility = 0
        toolbar.setNavigationOnClickListener {
            finish()
        }

        showDialog = intent.getBooleanExtra("show_dialog", false)
        gravityInfo = intent.getParcelableExtra("gravity_info")
        artistProfile = intent.getParcelableExtra("artist_profile")
        venueProfile = intent.getParcelableExtra("venue_profile")
        brandProfile = intent.getParcelableExtra("brand_profile")
        userId = intent.getStringExtra("user_id")
        userType = intent.getIntExtra("user_type", 0)
        // With a user id in the intent, the profile is fetched by type (1 artist, 2 venue, 3
        // brand) and the header waits for the chained gravity result; without one, the header is
        // drawn at once from the extras.
        userId?.apply {
            when (userType) {
                1 -> artistViewModel.loadArtistProfile(this)
                2 -> venueViewModel.loadVenueProfile(this)
                3 -> brandViewModel.loadBrandProfile(this)
                else -> ToastUtils.showToast("用户类型错误")
            }
        } ?: updateHeader()

        // Shows the toolbar title only when the app bar is fully collapsed and hides it when fully
        // expanded; intermediate states leave the visibility unchanged.
        app_bar_layout.addOnOffsetChangedListener(object : AppBarStateChangeListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateChangeListener.State) {
                state.toString()
                when (state) {
                    AppBarStateChangeListener.State.EXPANDED -> {
                        toolbar_title_text.visibility = View.GONE
                    }
                    AppBarStateChangeListener.State.COLLAPSED -> {
                        toolbar_title_text.visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            }
        })
    }

    // Each of these error observers shows the exception message as a toast; a null message is
    // shown as the text "null" because toString is called on the nullable value.
    private object ArtistErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }
    private object VenueErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }
    private object BrandErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }
    private object GrowErrorObserver : Observer<ApiException> {
        override fun onChanged(e: ApiException) {
            ToastUtils.showToast(e.message.toString())
        }
    }

    // Creates the four view models, stores each in its lateinit field and registers observers tied
    // to this activity's lifecycle, which forms the chain profile, then gravity, then header, then
    // optionally support.
    override fun getViewModelList(): List<EventViewModel>? = arrayListOf(
        obtainViewModel(ArtistViewModel::class.java).apply {
            artistViewModel = this
            artistProfileData.observe(this@SimulAreaActivity, object : Observer<ArtistProfile> {
                override fun onChanged(profile: ArtistProfile) {
                    artistProfile = profile
                    // A profile result only records the profile and requests gravity for its user;
                    // the header is redrawn later, when the gravity result arrives. A profile
                    // without a user id throws here.
                    growViewModel.loadGravity(profile.user?.id!!)
                }
            })
            errorData.observe(this@SimulAreaActivity, ArtistErrorObserver)
        },
        obtainViewModel(VenueViewModel::class.java).apply {
            venueViewModel = this
            venueProfile.observe(this@SimulAreaActivity, object : Observer<VenueProfile> {
                override fun onChanged(profile: VenueProfile) {
                    this@SimulAreaActivity.venueProfile = profile
                    growViewModel.loadGravity(profile.user?.id!!)
                }
            })
            error.observe(this@SimulAreaActivity, VenueErrorObserver)
        },
        obtainViewModel(BrandViewModel::class.java).apply {
            brandViewModel = this
            brandProfileData.observe(this@SimulAreaActivity, object : Observer<BrandProfile> {
                override fun onChanged(profile: BrandProfile) {
                    brandProfile = profile
                    growViewModel.loadGravity(profile.user?.id!!)
                }
            })
            errorData.observe(this@SimulAreaActivity, BrandErrorObserver)
        },
        obtainViewModel(ContributeViewModel::class.java).apply {
            growViewModel = this
            gravity.observe(this@SimulAreaActivity, object : Observer<GravityInfo> {
                override fun onChanged(info: GravityInfo) {
                    gravityInfo = info
                    // Every gravity result redraws the whole header and rebuilds the tabs.
                    updateHeader()
                }
            })
            support.observe(this@SimulAreaActivity, object : Observer<SupportInfo> {
                override fun onChanged(info: SupportInfo) {
                    // Ignored once the user has been found in the list, since the rank text set in
                    // updateHeader already covers that case.
                    if (!inContributors) {
                        my_order_text.visibility = View.GONE
                        // Gravity still missing to reach the last ranked contributor
                        val diff = info.contribute?.contributeVal?.let { previousContributeUser?.contribute?.contributeVal?.minus(it) }
                        diff?.apply {
                            tips_text.visibility = View.VISIBLE
                            // A gap of zero or less means the user already matches or exceeds the
                            // reference entry, so a plain encouragement replaces the gap figure.
                            if (this <= 0) {
                                tips_text.text = "请继续支持TA哦"
                            } else {
                                tips_text.text = "没进前20？距离上榜仅需" + this + "引力值"
                            }
                        } ?: run {
                            tips_text.visibility = View.GONE
                        }
                    }
                }
            })
            error.observe(this@SimulAreaActivity, GrowErrorObserver)
        }
    )

    private fun updateHeader() {
        // Artist takes precedence over venue, and venue over brand, when more than one profile is
        // set.
        userId = artistProfile?.user?.id ?: venueProfile?.user?.id ?: brandProfile?.user?.id
        com.orhanobut.logger.Logger.d(userId)
        title_text.text = gravityInfo?.barea?.title
        toolbar_title_text.text = gravityInfo?.barea?.title
        st_text.text = "${gravityInfo?.gravity?.contributeCount}人支持    ｜  引力值 ${gravityInfo?.gravity?.gravityVal}"
        introduction_text.text = gravityInfo?.barea?.introduction
        // Hides the support panel when viewing one's own area; if there is no logged-in user and
        // no profile id, both sides are null and compare equal, so the panel is hidden as well.
        if (userId == LoginAccountPrefs.getUser()?.id) {
            support_layout.visibility = View.GONE
        } else {
            support_layout.visibility = View.VISIBLE
            val avatarUrl = LoginAccountPrefs.getUser()?.avatarUrl()
            // The thumbnail size is the pixel size of 50 dp on both axes, e.g. "150x150" on a
            // density-3 screen.
            val size = DensityUtils.dp2px(getContext(), 50f).toString() + "x" + DensityUtils.dp2px(getContext(), 50f).toString()
            Picasso.get()
                .load(avatarUrl!!.buildThumbnailUrl(size, size))
                .into(avatar_image)
            name_text.text = LoginAccountPrefs.getUser()?.nickname
            when (LoginAccountPrefs.getUser()?.vipLevel) {
                1 -> name_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_new_10, 0)
                2 -> name_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vipicon, 0)
                else -> name_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            // Each header redraw while showDialog is set opens the support dialog again, under the
            // same fragment tag as the button.
            if (showDialog) {
                ContributeDialogFragment.newInstance(artistProfile, venueProfile, brandProfile)
                    .show(supportFragmentManager, "support_dialog")
            }
            support_button.setOnClickListener {
                ContributeDialogFragment.newInstance(artistProfile, venueProfile, brandProfile)
                    .show(supportFragmentManager, "support_dialog")
            }
            // Covers both a null list and an empty one.
            if (gravityInfo?.contributeUsers.isNullOrEmpty()) {
                my_order_text.visibility = View.GONE
                tips_text.visibility = View.VISIBLE
                tips_text.text = "这里空荡荡的"
            } else {
                // Find the current user's rank; remember the contributor ranked just above
                run outer@{
                    // The labelled run lets return@outer leave the whole forEachIndexed as soon as
                    // the user is handled, instead of only the current iteration.
                    gravityInfo?.contributeUsers?.forEachIndexed { index, contributeUserWithRemark ->
                        if (contributeUserWithRemark.user?.user?.id == LoginAccountPrefs.getUser()?.id) {
                            inContributors = true
                            my_order_text.visibility = View.VISIBLE
                            // Rank is the zero-based index plus one, so index 0 shows NO.1.
                            my_order_text.text = "NO." + (index + 1)
                            // The top entry has nobody ahead of it, so a fixed tip is shown and no
                            // gap is computed.
                            if (index == 0) {
                                tips_text.visibility = View.VISIBLE
                                tips_text.text = "🐂🍺"
                                return@outer
                            }
                            // Gap to the entry directly above, e.g. 120 above and 100 for the user
                            // gives 20, and the tip asks for 21, one more than the gap, to move
                            // ahead; a gap of zero or less hides the tip.
                            val diff = contributeUserWithRemark.contribute?.contributeVal?.let { previousContributeUser?.contribute?.contributeVal?.minus(it) }
                            diff?.apply {
                                if (this > 0) {
                                    tips_text.visibility = View.VISIBLE
                                    tips_text.text = "前进一名还需" + (this + 1) + "引力值"
                                } else {
                                    tips_text.visibility = View.GONE
                                }
                            } ?: run {
                                tips_text.visibility = View.GONE
                            }
                            return@outer
                        }
                        // Updated only for entries that are not the user, so at a match it still
                        // refers to the entry one place higher.
                        previousContributeUser = contributeUserWithRemark
                        if (contributeUserWithRemark.contribute?.contributeVal != contributeUserWithRemark.contribute?.contributeVal) {
                            previousContributeUser = contributeUserWithRemark
                        }
                    }
                }
                // When the user is not ranked, their own support figures are requested; with
                // showDialog set, the request is posted on a Handler and runs after 2000 ms.
                if (! inContributors) {
                    if (showDialog) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                growViewModel.loadSupport(userId!!)
                            }
                        }, 2 * 1000L)
                    } else {
                        growViewModel.loadSupport(userId!!)
                    }
                }
            }
        }
        // Runs whether or not the support panel is shown, so the tabs are rebuilt on every header
        // redraw.
        setupTabs(gravityInfo)
    }

    // Page fragments for the pager; index 0 belongs to the first tab and index 1 to the second.
    private var fragments: Array<Fragment>? = null

    private fun setupTabs(gravity: GravityInfo?) {
        // Does nothing when there is no gravity info, so the tabs and pager stay as they were.
        gravity?.apply {
            fragments = arrayOf(
                ContributeUsersFragment.newInstance(this, userId!!),
                ContributeUserDialog.newInstance(this, userId!!)
            )
            tab_layout.apply {
                // Clears existing tabs first so that repeated calls do not add duplicates.
                removeAllTabs()
                newTab().also {
                    val tabText = layoutInflater.inflate(R.layout.tab_text_view_2, null)
                    // The first tab starts with the selected background and white text, and the
                    // second with no background and gray text.
                    tabText.setBackgroundResource(R.drawable.shape_bar_area_dialog_tab_select)
                    val title = tabText.findViewById<TextView>(R.id.title)
                    title.text = "　名人堂　"
                    title.setTextColor(Color.WHITE)
                    it.customView = tabText
                    addTab(it)
                }
                newTab().also {
                    val tabText = layoutInflater.inflate(R.layout.tab_text_view_2, null)
                    tabText.setBackgroundResource(0)
                    val title = tabText.findViewById<TextView>(R.id.title)
                    title.text = "引力贡献榜"
                    title.setTextColor(ContextCompat.getColor(this@SimulAreaActivity.getContext(), R.color.gray))
                    it.customView = tabText
                    addTab(it)
                }
            }
            view_pager.adapter = CategoryPagerAdapter(supportFragmentManager, fragments!!)
            OverScrollDecoratorHelper.setUpOverScroll(view_pager)
            view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
            // Keeps tab styling in step with selection: the selected tab gets the highlighted
            // background and white title, and the unselected one loses its background and turns
            // gray.
            tab_layout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(view_pager) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)
                    val tabText = tab.customView
                    tabText?.setBackgroundResource(R.drawable.shape_bar_area_dialog_tab_select)
                    tabText!!.findViewById<TextView>(R.id.title).apply {
                        setTextColor(Color.WHITE)
                    }
                    tab.customView = tabText
                    view_pager.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    super.onTabUnselected(tab)
                    val tabText = tab.customView
                    tabText?.setBackgroundResource(0)
                    tabText!!.findViewById<TextView>(R.id.title).apply {
                        setTextColor(ContextCompat.getColor(this@SimulAreaActivity.getContext(), R.color.gray))
                    }
                    tab.customView = tabText
                }
            })
            // Opens on the second page, the one holding ContributeUserDialog.
            view_pager.currentItem = 1
        }
    }
}
